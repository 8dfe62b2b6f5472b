/*
 * Builds one chat message row at a time and appends it to a vertical LinearLayout. When a
 * MessageObject is available and allowed, the row wraps the app's ChatMessageCell. That cell's
 * delegate sends long presses, image taps and avatar taps back to this fragment, and leaves every
 * other callback at the interface default. Otherwise a custom bubble is drawn into a plain
 * FrameLayout. The multiSelectMode flag is read both while a row is built and later inside the
 * cell's callbacks. Margins, avatars, checkboxes and tap overlays are fixed when a row is built,
 * so rows must be rebuilt after the mode changes. In multi-select mode each selectable row
 * registers its item and cell in two maps keyed by message id.
 */
package org.telegram.ui;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Bundle;
import android.text.style.CharacterStyle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import java.util.ArrayList;
import java.util.HashMap;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BotInlineKeyboard;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Cells.TextSelectionHelper;
import org.telegram.ui.Components.AnimatedEmojiSpan;

/**
 * Fragment shown as a tab that also listens to NotificationCenter events; here it turns chat items
 * into row views for a LinearLayout list.
 */
public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    // Image view clipped to a circle matching its current size.
    private static class CircleClipImageView extends AppCompatImageView {
        /**
         * Clip shape that is rebuilt on every size change, so the oval always matches the view's
         * current bounds.
         */
        private final Path path = new Path();

        CircleClipImageView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Without the reset, each resize would add a new oval on top of the old ones, and the
            // clip would become a union of stale shapes.
            path.reset();
            // The oval fills the full width and height, so it is a true circle only for a square
            // view, such as the 42dp by 42dp avatar built in addRealMessageRow.
            path.addOval(0, 0, w, h, Path.Direction.CW);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The save count is restored after drawing so the clip applies only to the image
            // content and does not affect anything drawn on the canvas afterwards.
            int state = canvas.save();
            canvas.clipPath(path);
            super.onDraw(canvas);
            canvas.restoreToCount(state);
        }
    }

    /**
     * Maps message id to item for every row built in multi-select mode with a positive id and a
     * non-voice message. A repeated id overwrites the earlier entry. Entries are only added here,
     * never removed.
     */
    private final HashMap<Integer, ChatMessageItem> multiSelectMessageItems = new HashMap<>();
    /**
     * Same keys as multiSelectMessageItems, but holding the native cell so selection visuals can
     * be reached by id.
     */
    private final HashMap<Integer, ChatMessageCell> multiSelectNativeCells = new HashMap<>();
    /**
     * Read when a row is built, to choose margins, avatar, checkbox and overlay, and again live by
     * the cell delegate's canPerformActions and by the row's dispatchDraw.
     */
    private boolean multiSelectMode;

    /**
     * Appends exactly one row to list for item, either a native ChatMessageCell row or a custom
     * bubble row. The early return at the end of the native branch keeps the fallback from also
     * adding a row.
     */
    private void addRealMessageRow(Context context, LinearLayout list, ChatMessageItem item) {
        MessageObject nativeMessageObject = nativeMessageObject(item);
        // The MessageObject found above is passed to the check, so the native branch always runs
        // with the value it was checked against. The delegate callbacks later read this same
        // captured object.
        boolean useNativeChatCell = shouldUseNativeMessageCell(item, nativeMessageObject);
        if (useNativeChatCell) {
            // Anonymous subclass that always answers false to isNeedAuthorName, so the cell never
            // asks to draw a sender name above the bubble.
            ChatMessageCell cell = new ChatMessageCell(context, currentAccount) {
                @Override
                protected boolean isNeedAuthorName() {
                    return false;
                }
            };
            // The cell is placed directly in a FrameLayout inside a LinearLayout rather than in a
            // recycling list. It is set up with these flags before a delegate or message is given
            // to it.
            cell.shouldCheckVisibleOnScreen = false;
            cell.setFullyDraw(true);
            cell.isChat = false;
            cell.setAllowAssistant(true);
            // Only canPerformActions, didLongPress, didPressImage and didPressUserAvatar have
            // their own behavior. Every later override just calls the interface's default method,
            // so changing one of those behaviors means replacing its super call.
            cell.setDelegate(new ChatMessageCell.ChatMessageCellDelegate() {
                @Override
                public boolean canPerformActions() {
                    // While multi-select is on, the cell reports that actions cannot be performed,
                    // and the tap overlay added below handles selection instead.
                    return !multiSelectMode;
                }

                @Override
                public void didLongPress(ChatMessageCell cellRef, float x, float y) {
                    // The item is recorded as the long-press selection before the long-press UI
                    // opens for it. The UI also gets the pressed cell.
                    selectLongPressMessage(item);
                    showLongPressMode(context, longPressModeForMessage(item), cellRef);
                }

                @Override
                public void didPressImage(ChatMessageCell cellRef, float x, float y, boolean fullPreview) {
                    // Stickers and items without image media ignore image taps, so only real image
                    // media opens the preview, built from item.sourceMessage.
                    if (nativeMessageObject.isAnyKindOfSticker() || !item.hasImageMedia()) {
                        return;
                    }
                    showImagePreview(context, item.sourceMessage);
                }

                @Override
                public void didPressUserAvatar(ChatMessageCell cellRef, TLRPC.User user, float x, float y, boolean fromName) {
                    // The tapped user from the cell is ignored; which profile opens depends only
                    // on whether the item is outgoing.
                    openAvatarProfile(context, item.outgoing);
                }

                // From here to the end of the delegate, each method forwards to the
                // ChatMessageCell.ChatMessageCellDelegate default with the same arguments and adds
                // nothing.
                @Override
                public boolean canDrawOutboundsContent() { return ChatMessageCell.ChatMessageCellDelegate.super.canDrawOutboundsContent(); }

                @Override
                public boolean canPerformReply() { return ChatMessageCell.ChatMessageCellDelegate.super.canPerformReply(); }

                @Override
                public void didLongPressBotButton(ChatMessageCell arg0, TLRPC.KeyboardButton arg1) { ChatMessageCell.ChatMessageCellDelegate.super.didLongPressBotButton(arg0, arg1); }

                @Override
                public boolean didLongPressChannelAvatar(ChatMessageCell arg0, TLRPC.Chat arg1, int arg2, float arg3, float arg4) { return ChatMessageCell.ChatMessageCellDelegate.super.didLongPressChannelAvatar(arg0, arg1, arg2, arg3, arg4); }

                @Override
                public void didLongPressCustomBotButton(ChatMessageCell arg0, BotInlineKeyboard.ButtonCustom arg1) { ChatMessageCell.ChatMessageCellDelegate.super.didLongPressCustomBotButton(arg0, arg1); }

                @Override
                public boolean didLongPressToDoButton(ChatMessageCell arg0, TLRPC.TodoItem arg1) { return ChatMessageCell.ChatMessageCellDelegate.super.didLongPressToDoButton(arg0, arg1); }

                @Override
                public boolean didLongPressUserAvatar(ChatMessageCell arg0, TLRPC.User arg1, float arg2, float arg3) { return ChatMessageCell.ChatMessageCellDelegate.super.didLongPressUserAvatar(arg0, arg1, arg2, arg3); }

                @Override
                public void didPressAboutRevenueSharingAds() { ChatMessageCell.ChatMessageCellDelegate.super.didPressAboutRevenueSharingAds(); }

                @Override
                public void didPressAdmin(ChatMessageCell arg0) { ChatMessageCell.ChatMessageCellDelegate.super.didPressAdmin(arg0); }

                @Override
                public boolean didPressAnimatedEmoji(ChatMessageCell arg0, AnimatedEmojiSpan arg1) { return ChatMessageCell.ChatMessageCellDelegate.super.didPressAnimatedEmoji(arg0, arg1); }

                @Override
                public void didPressBoostCounter(ChatMessageCell arg0) { ChatMessageCell.ChatMessageCellDelegate.super.didPressBoostCounter(arg0); }

                @Override
                public void didPressBotButton(ChatMessageCell arg0, TLRPC.KeyboardButton arg1) { ChatMessageCell.ChatMessageCellDelegate.super.didPressBotButton(arg0, arg1); }

                @Override
                public void didPressCancelSendButton(ChatMessageCell arg0) { ChatMessageCell.ChatMessageCellDelegate.super.didPressCancelSendButton(arg0); }

                @Override
                public void didPressChannelAvatar(ChatMessageCell arg0, TLRPC.Chat arg1, int arg2, float arg3, float arg4, boolean arg5) { ChatMessageCell.ChatMessageCellDelegate.super.didPressChannelAvatar(arg0, arg1, arg2, arg3, arg4, arg5); }

                @Override
                public void didPressChannelRecommendation(ChatMessageCell arg0, TLObject arg1, boolean arg2) { ChatMessageCell.ChatMessageCellDelegate.super.didPressChannelRecommendation(arg0, arg1, arg2); }

                @Override
                public void didPressChannelRecommendationsClose(ChatMessageCell arg0) { ChatMessageCell.ChatMessageCellDelegate.super.didPressChannelRecommendationsClose(arg0); }

                @Override
                public void didPressCodeCopy(ChatMessageCell arg0, MessageObject.TextLayoutBlock arg1) { ChatMessageCell.ChatMessageCellDelegate.super.didPressCodeCopy(arg0, arg1); }

                @Override
                public void didPressCommentButton(ChatMessageCell arg0) { ChatMessageCell.ChatMessageCellDelegate.super.didPressCommentButton(arg0); }

                @Override
                public void didPressCustomBotButton(ChatMessageCell arg0, BotInlineKeyboard.ButtonCustom arg1) { ChatMessageCell.ChatMessageCellDelegate.super.didPressCustomBotButton(arg0, arg1); }

                @Override
                public void didPressDialogButton(ChatMessageCell arg0) { ChatMessageCell.ChatMessageCellDelegate.super.didPressDialogButton(arg0); }

                @Override
                public void didPressEffect(ChatMessageCell arg0) { ChatMessageCell.ChatMessageCellDelegate.super.didPressEffect(arg0); }

                @Override
                public void didPressEmojiStatus() { ChatMessageCell.ChatMessageCellDelegate.super.didPressEmojiStatus(); }

                @Override
                public void didPressExtendedMediaPreview(ChatMessageCell arg0, TLRPC.KeyboardButton arg1) { ChatMessageCell.ChatMessageCellDelegate.super.didPressExtendedMediaPreview(arg0, arg1); }

                @Override
                public void didPressFactCheck(ChatMessageCell arg0) { ChatMessageCell.ChatMessageCellDelegate.super.didPressFactCheck(arg0); }

                @Override
                public void didPressFactCheckWhat(ChatMessageCell arg0, int arg1, int arg2) { ChatMessageCell.ChatMessageCellDelegate.super.didPressFactCheckWhat(arg0, arg1, arg2); }

                @Override
                public void didPressGiveawayChatButton(ChatMessageCell arg0, int arg1) { ChatMessageCell.ChatMessageCellDelegate.super.didPressGiveawayChatButton(arg0, arg1); }

                @Override
                public void didPressGroupImage(ChatMessageCell arg0, ImageReceiver arg1, TLRPC.MessageExtendedMedia arg2, float arg3, float arg4) { ChatMessageCell.ChatMessageCellDelegate.super.didPressGroupImage(arg0, arg1, arg2, arg3, arg4); }

                @Override
                public void didPressHiddenForward(ChatMessageCell arg0) { ChatMessageCell.ChatMessageCellDelegate.super.didPressHiddenForward(arg0); }

                @Override
                public void didPressHint(ChatMessageCell arg0, int arg1) { ChatMessageCell.ChatMessageCellDelegate.super.didPressHint(arg0, arg1); }

                @Override
                public void didPressInstantButton(ChatMessageCell arg0, int arg1) { ChatMessageCell.ChatMessageCellDelegate.super.didPressInstantButton(arg0, arg1); }

                @Override
                public void didPressMoreChannelRecommendations(ChatMessageCell arg0) { ChatMessageCell.ChatMessageCellDelegate.super.didPressMoreChannelRecommendations(arg0); }

                @Override
                public void didPressOther(ChatMessageCell arg0, float arg1, float arg2) { ChatMessageCell.ChatMessageCellDelegate.super.didPressOther(arg0, arg1, arg2); }

                @Override
                public void didPressReaction(ChatMessageCell arg0, TLRPC.ReactionCount arg1, boolean arg2, float arg3, float arg4) { ChatMessageCell.ChatMessageCellDelegate.super.didPressReaction(arg0, arg1, arg2, arg3, arg4); }

                @Override
                public void didPressReplyMessage(ChatMessageCell arg0, int arg1, float arg2, float arg3, boolean arg4) { ChatMessageCell.ChatMessageCellDelegate.super.didPressReplyMessage(arg0, arg1, arg2, arg3, arg4); }

                @Override
                public void didPressRevealSensitiveContent(ChatMessageCell arg0) { ChatMessageCell.ChatMessageCellDelegate.super.didPressRevealSensitiveContent(arg0); }

                @Override
                public void didPressSideButton(ChatMessageCell arg0) { ChatMessageCell.ChatMessageCellDelegate.super.didPressSideButton(arg0); }

                @Override
                public void didPressSponsoredClose(ChatMessageCell arg0) { ChatMessageCell.ChatMessageCellDelegate.super.didPressSponsoredClose(arg0); }

                @Override
                public void didPressSponsoredInfo(ChatMessageCell arg0, float arg1, float arg2) { ChatMessageCell.ChatMessageCellDelegate.super.didPressSponsoredInfo(arg0, arg1, arg2); }

                @Override
                public void didPressSummarize(ChatMessageCell arg0, boolean arg1) { ChatMessageCell.ChatMessageCellDelegate.super.didPressSummarize(arg0, arg1); }

                @Override
                public void didPressTime(ChatMessageCell arg0) { ChatMessageCell.ChatMessageCellDelegate.super.didPressTime(arg0); }

                @Override
                public boolean didPressToDoButton(ChatMessageCell arg0, TLRPC.TodoItem arg1, boolean arg2) { return ChatMessageCell.ChatMessageCellDelegate.super.didPressToDoButton(arg0, arg1, arg2); }

                @Override
                public void didPressTopicButton(ChatMessageCell arg0) { ChatMessageCell.ChatMessageCellDelegate.super.didPressTopicButton(arg0); }

                @Override
                public void didPressUrl(ChatMessageCell arg0, CharacterStyle arg1, boolean arg2) { ChatMessageCell.ChatMessageCellDelegate.super.didPressUrl(arg0, arg1, arg2); }

                @Override
                public void didPressUserStatus(ChatMessageCell arg0, TLRPC.User arg1, TLRPC.Document arg2, String arg3) { ChatMessageCell.ChatMessageCellDelegate.super.didPressUserStatus(arg0, arg1, arg2, arg3); }

                @Override
                public void didPressViaBot(ChatMessageCell arg0, String arg1) { ChatMessageCell.ChatMessageCellDelegate.super.didPressViaBot(arg0, arg1); }

                @Override
                public void didPressViaBotNotInline(ChatMessageCell arg0, long arg1) { ChatMessageCell.ChatMessageCellDelegate.super.didPressViaBotNotInline(arg0, arg1); }

                @Override
                public void didPressVoteButtons(ChatMessageCell arg0, ArrayList arg1, int arg2, int arg3, int arg4) { ChatMessageCell.ChatMessageCellDelegate.super.didPressVoteButtons(arg0, arg1, arg2, arg3, arg4); }

                @Override
                public void didPressWebPage(ChatMessageCell arg0, TLRPC.WebPage arg1, String arg2, boolean arg3) { ChatMessageCell.ChatMessageCellDelegate.super.didPressWebPage(arg0, arg1, arg2, arg3); }

                @Override
                public void didQuickShareEnd(ChatMessageCell arg0, float arg1, float arg2) { ChatMessageCell.ChatMessageCellDelegate.super.didQuickShareEnd(arg0, arg1, arg2); }

                @Override
                public void didQuickShareMove(ChatMessageCell arg0, float arg1, float arg2) { ChatMessageCell.ChatMessageCellDelegate.super.didQuickShareMove(arg0, arg1, arg2); }

                @Override
                public void didQuickShareStart(ChatMessageCell arg0, float arg1, float arg2) { ChatMessageCell.ChatMessageCellDelegate.super.didQuickShareStart(arg0, arg1, arg2); }

                @Override
                public void didStartVideoStream(MessageObject arg0) { ChatMessageCell.ChatMessageCellDelegate.super.didStartVideoStream(arg0); }

                @Override
                public boolean doNotShowLoadingReply(MessageObject arg0) { return ChatMessageCell.ChatMessageCellDelegate.super.doNotShowLoadingReply(arg0); }

                @Override
                public boolean drawingVideoPlayerContainer() { return ChatMessageCell.ChatMessageCellDelegate.super.drawingVideoPlayerContainer(); }

                @Override
                public void forceUpdate(ChatMessageCell arg0, boolean arg1) { ChatMessageCell.ChatMessageCellDelegate.super.forceUpdate(arg0, arg1); }

                @Override
                public void forceUpdateNoAnimation(ChatMessageCell arg0, boolean arg1) { ChatMessageCell.ChatMessageCellDelegate.super.forceUpdateNoAnimation(arg0, arg1); }

                @Override
                public String getAdminRank(long arg0) { return ChatMessageCell.ChatMessageCellDelegate.super.getAdminRank(arg0); }

                @Override
                public PinchToZoomHelper getPinchToZoomHelper() { return ChatMessageCell.ChatMessageCellDelegate.super.getPinchToZoomHelper(); }

                @Override
                public String getProgressLoadingBotButtonUrl(ChatMessageCell arg0) { return ChatMessageCell.ChatMessageCellDelegate.super.getProgressLoadingBotButtonUrl(arg0); }

                @Override
                public CharacterStyle getProgressLoadingLink(ChatMessageCell arg0) { return ChatMessageCell.ChatMessageCellDelegate.super.getProgressLoadingLink(arg0); }

                @Override
                public TextSelectionHelper.ChatListTextSelectionHelper getTextSelectionHelper() { return ChatMessageCell.ChatMessageCellDelegate.super.getTextSelectionHelper(); }

                @Override
                public boolean hasSelectedMessages() { return ChatMessageCell.ChatMessageCellDelegate.super.hasSelectedMessages(); }

                @Override
                public void invalidateBlur() { ChatMessageCell.ChatMessageCellDelegate.super.invalidateBlur(); }

                @Override
                public boolean isAdmin(long arg0) { return ChatMessageCell.ChatMessageCellDelegate.super.isAdmin(arg0); }

                @Override
                public boolean isLandscape() { return ChatMessageCell.ChatMessageCellDelegate.super.isLandscape(); }

                @Override
                public boolean isOwner(long arg0) { return ChatMessageCell.ChatMessageCellDelegate.super.isOwner(arg0); }

                @Override
                public boolean isProgressLoading(ChatMessageCell arg0, int arg1) { return ChatMessageCell.ChatMessageCellDelegate.super.isProgressLoading(arg0, arg1); }

                @Override
                public boolean isReplyOrSelf() { return ChatMessageCell.ChatMessageCellDelegate.super.isReplyOrSelf(); }

                @Override
                public boolean keyboardIsOpened() { return ChatMessageCell.ChatMessageCellDelegate.super.keyboardIsOpened(); }

                @Override
                public void needOpenWebView(MessageObject arg0, String arg1, String arg2, String arg3, String arg4, int arg5, int arg6) { ChatMessageCell.ChatMessageCellDelegate.super.needOpenWebView(arg0, arg1, arg2, arg3, arg4, arg5, arg6); }

                @Override
                public boolean needPlayMessage(ChatMessageCell arg0, MessageObject arg1, boolean arg2) { return ChatMessageCell.ChatMessageCellDelegate.super.needPlayMessage(arg0, arg1, arg2); }

                @Override
                public void needReloadPolls() { ChatMessageCell.ChatMessageCellDelegate.super.needReloadPolls(); }

                @Override
                public void needShowPremiumBulletin(int arg0) { ChatMessageCell.ChatMessageCellDelegate.super.needShowPremiumBulletin(arg0); }

                @Override
                public void needShowPremiumFeatures(String arg0) { ChatMessageCell.ChatMessageCellDelegate.super.needShowPremiumFeatures(arg0); }

                @Override
                public boolean onAccessibilityAction(int arg0, Bundle arg1) { return ChatMessageCell.ChatMessageCellDelegate.super.onAccessibilityAction(arg0, arg1); }

                @Override
                public void onDiceFinished() { ChatMessageCell.ChatMessageCellDelegate.super.onDiceFinished(); }

                @Override
                public void setShouldNotRepeatSticker(MessageObject arg0) { ChatMessageCell.ChatMessageCellDelegate.super.setShouldNotRepeatSticker(arg0); }

                @Override
                public boolean shouldDrawThreadProgress(ChatMessageCell arg0, boolean arg1) { return ChatMessageCell.ChatMessageCellDelegate.super.shouldDrawThreadProgress(arg0, arg1); }

                @Override
                public boolean shouldRepeatSticker(MessageObject arg0) { return ChatMessageCell.ChatMessageCellDelegate.super.shouldRepeatSticker(arg0); }

                @Override
                public boolean shouldShowAdminTag() { return ChatMessageCell.ChatMessageCellDelegate.super.shouldShowAdminTag(); }

                @Override
                public boolean shouldShowDialogButton(ChatMessageCell arg0) { return ChatMessageCell.ChatMessageCellDelegate.super.shouldShowDialogButton(arg0); }

                @Override
                public boolean shouldShowTopicButton(ChatMessageCell arg0) { return ChatMessageCell.ChatMessageCellDelegate.super.shouldShowTopicButton(arg0); }

                @Override
                public boolean useCurrentAdminRank() { return ChatMessageCell.ChatMessageCellDelegate.super.useCurrentAdminRank(); }

                @Override
                public void videoTimerReached() { ChatMessageCell.ChatMessageCellDelegate.super.videoTimerReached(); }
            });
            // The message object is bound only after the delegate is set, with a null second
            // argument and all four boolean flags false.
            cell.setMessageObject(nativeMessageObject, null, false, false, false, false);
            // The id is needed below: only ids greater than zero are registered for multi-select.
            int messageId = messageIntId(item);
            boolean selected = isMultiSelected(item);
            // The checkbox shows only in multi-select mode and never for voice messages. The draw
            // override and the overlay below use the same test.
            cell.setCheckBoxVisible(multiSelectMode && !item.isVoiceMessage(), false);
            // Checked state and its second flag both follow isMultiSelected; the final false sets
            // the state without animation.
            cell.setChecked(selected, selected, false);
            cell.setDrawSelectionBackground(selected);
            // Outside multi-select the first argument is true and the second false. Inside it, the
            // first is false and the second mirrors the selection, for example false, true for a
            // selected message.
            cell.setCheckPressed(!multiSelectMode, multiSelectMode && selected);

            // The checkbox is drawn after the children, so it lies on top of the cell's content
            // instead of being covered by it.
            FrameLayout messageRow = new FrameLayout(context) {
                @Override
                protected void dispatchDraw(Canvas canvas) {
                    super.dispatchDraw(canvas);
                    if (multiSelectMode && !item.isVoiceMessage()) {
                        cell.drawCheckBox(canvas);
                    }
                }
            };
            // Clipping is turned off so the cell's content and the checkbox drawn in dispatchDraw
            // can extend past the row's bounds.
            messageRow.setClipChildren(false);
            messageRow.setClipToPadding(false);
            // 48dp is room for the 42dp avatar plus its 6dp side margin, so the bubble never sits
            // under the avatar.
            int avatarInset = AndroidUtilities.dp(48);
            FrameLayout.LayoutParams messageParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // For an incoming message outside multi-select the margins are left 48dp and right 0.
            // For an outgoing one they are left 0 and right 48dp. In multi-select both are 0,
            // because no avatar is added.
            messageParams.leftMargin = !multiSelectMode && !item.outgoing ? avatarInset : 0;
            messageParams.rightMargin = multiSelectMode || !item.outgoing ? 0 : avatarInset;
            messageRow.addView(cell, messageParams);

            // Avatars are added only outside multi-select, which matches the zero margins set
            // above for that mode.
            if (!multiSelectMode) {
                View avatarView = realChatUserAvatar(context, item.outgoing, 21);
                // When no real user avatar view is returned, a bundled drawable is used instead,
                // chosen by direction and clipped to a circle.
                if (avatarView == null) {
                    CircleClipImageView imageAvatar = new CircleClipImageView(context);
                    avatarView = imageAvatar;
                    imageAvatar.setImageResource(item.outgoing ? R.drawable.im_chat_avatar_duck : R.drawable.im_chat_avatar_nezha);
                    imageAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                if (avatarView != null) {
                    // A square 42dp box is pinned to the bottom corner on the message's side, so
                    // the circle clip gives a round avatar level with the bubble's bottom.
                    FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(
                        AndroidUtilities.dp(42),
                        AndroidUtilities.dp(42),
                        (item.outgoing ? Gravity.RIGHT : Gravity.LEFT) | Gravity.BOTTOM
                    );
                    // The 6dp gap is on the outer edge only: left for incoming, right for
                    // outgoing.
                    avatarParams.leftMargin = item.outgoing ? 0 : AndroidUtilities.dp(6);
                    avatarParams.rightMargin = item.outgoing ? AndroidUtilities.dp(6) : 0;
                    avatarParams.bottomMargin = AndroidUtilities.dp(4);
                    messageRow.addView(avatarView, avatarParams);
                    // The avatar view's own click handling is set up after it is added, using the
                    // same outgoing flag as the cell's didPressUserAvatar.
                    bindMessageAvatarClick(context, avatarView, item.outgoing);
                }
            }

            // This repeats the checkbox condition and also requires a positive id. A row with id 0
            // or less shows a checkbox but gets no overlay and no map entry, so it cannot be
            // toggled here.
            if (multiSelectMode && messageId > 0 && !item.isVoiceMessage()) {
                multiSelectMessageItems.put(messageId, item);
                multiSelectNativeCells.put(messageId, cell);
                // Transparent overlay that toggles the message's selection instead of passing taps to the cell.
                View clickLayer = new View(context);
                // Being clickable, the overlay takes the taps itself and the cell under it never
                // receives them.
                clickLayer.setClickable(true);
                disableTapFeedback(clickLayer);
                // A tap toggles the selection of item, the same object stored in
                // multiSelectMessageItems under messageId.
                clickLayer.setOnClickListener(view -> toggleMultiSelectedMessage(context, item));
                // The overlay is added last, so it is the top child and covers the cell and the
                // avatar area across the whole row.
                messageRow.addView(clickLayer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ));
            }

            // The row's height wraps the cell, so the cell's own measured height decides how tall
            // each native row is.
            list.addView(messageRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            // Ends the native branch so the fallback bubble is not added as a second row.
            return;
        }

        // The fallback bubble gets rowHeight from messageBubbleHeightPx and is placed at offset 0
        // in its row.
        int rowHeight = messageBubbleHeightPx(item);
        FrameLayout row = new FrameLayout(context);
        // Clipping is turned off so the bubble can draw beyond the row when its height is greater
        // than the row's fixed height.
        row.setClipChildren(false);
        row.setClipToPadding(false);
        addRealMessageBubble(context, row, item, 0, rowHeight);
        // The row height is set on its own, from messageRowStepPx converted by sourceDp and then
        // dp. It does not come from rowHeight, so the two values can differ.
        list.addView(row, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            AndroidUtilities.dp(sourceDp(messageRowStepPx(item)))
        ));
    }

}

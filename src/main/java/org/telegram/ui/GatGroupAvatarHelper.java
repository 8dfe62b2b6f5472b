/*
 * Picks the avatar view for a group in three steps. A cached chat with a real photo loads that
 * photo. Otherwise the view from GatGroupPendingAvatarStore is used if one is returned, and
 * failing that, a drawable made from the group title is shown. avatarDrawable and avatarView share
 * the drawable and view setup for the first and last steps.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import apkmanager.stringen.decode.StringDecoder;

import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;

/**
 * Builds group avatar views: the chat photo if there is one, else a pending avatar, else a
 * generated drawable from the group title.
 */
final class GatGroupAvatarHelper {
    private GatGroupAvatarHelper() {
    }

    private static AvatarDrawable avatarDrawable(int account, TLRPC.Chat chat, int textSize) {
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setTextSize(textSize);
        avatarDrawable.setInfo(account, chat);
        return avatarDrawable;
    }

    private static BackupImageView avatarView(Context context, int account, int round) {
        BackupImageView imageView = new BackupImageView(context);
        imageView.getImageReceiver().setCurrentAccount(account);
        imageView.setRoundRadius(round);
        return imageView;
    }

    static View createGroupAvatar(Context context, int account, long chatId, String fallbackTitle, String gatGroupId, int size, int round, int textSize) {
        if (context == null) return null;
        // Only positive ids are looked up; zero or negative ids go straight to the fallbacks with
        // no chat.
        TLRPC.Chat chat = chatId > 0 ? MessagesController.getInstance(account).getChat(chatId) : null;
        if (hasPhoto(chat)) {
            AvatarDrawable drawable = avatarDrawable(account, chat, textSize);
            BackupImageView imageView = avatarView(context, account, round);
            imageView.setForUserOrChat(chat, drawable);
            return imageView;
        }
        // size is used only by this pending view; the other views take their shape from round
        // alone.
        View photoAvatarView = GatGroupPendingAvatarStore.createAvatarView(context, account, gatGroupId, size, round);
        if (photoAvatarView != null) return photoAvatarView;
        // When the cache has no chat, a new TL_chat that is never stored gets the id and a title,
        // so the drawable has letters to draw.
        if (chat == null) {
            chat = new TLRPC.TL_chat();
            chat.id = chatId;
            chat.title = safeTitle(fallbackTitle);
        }
        AvatarDrawable drawable = avatarDrawable(account, chat, textSize);
        BackupImageView imageView = avatarView(context, account, round);
        imageView.setForUserOrChat(chat, drawable);
        return imageView;
    }

    private static boolean hasPhoto(TLRPC.Chat chat) {
        // An empty photo object counts as no photo.
        return chat != null && chat.photo != null && !(chat.photo instanceof TLRPC.TL_chatPhotoEmpty);
    }

    private static String safeTitle(String value) {
        // A null or blank title, e.g. "   ", falls back to a fixed default string.
        String result = value == null ? "" : value.trim();
        return TextUtils.isEmpty(result) ? StringDecoder._se_v1("").intern() : result;
    }
}

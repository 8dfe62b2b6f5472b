/*
 * Derives membership and posting rights from a chat's type and flags. The checks are chained:
 * kicked, then not in the chat, then may write, then may send messages, then may send plain text
 * or media. Each later check therefore includes every earlier one.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class ChatObject {

    public static boolean isChannel(TLRPC.Chat chat) {
        return chat instanceof TLRPC.TL_channel || chat instanceof TLRPC.TL_channelForbidden;
    }

    public static boolean isChannelAndNotMegaGroup(TLRPC.Chat chat) {
        return isChannel(chat) && !chat.megagroup;
    }

    public static boolean isKickedFromChat(TLRPC.Chat chat) {
        // A null chat counts as kicked. Because of short-circuiting, every later check also
        // accepts null without reading any field.
        return chat == null || chat instanceof TLRPC.TL_chatEmpty || chat instanceof TLRPC.TL_chatForbidden
                || chat instanceof TLRPC.TL_channelForbidden || chat.kicked;
    }

    public static boolean isNotInChat(TLRPC.Chat chat) {
        return isKickedFromChat(chat) || chat.left;
    }

    public static boolean canWriteToChat(TLRPC.Chat chat) {
        // In a channel that is not a megagroup, only the creator may write; in other chats, any
        // member still in the chat may.
        return !isNotInChat(chat) && (!isChannelAndNotMegaGroup(chat) || chat.creator);
    }

    public static boolean canSendMessages(TLRPC.Chat chat) {
        // The creator bypasses default banned rights, and null rights mean nothing is banned by
        // default.
        return canWriteToChat(chat) && (chat.creator || chat.default_banned_rights == null || !chat.default_banned_rights.send_messages);
    }

    public static boolean canSendPlain(TLRPC.Chat chat) {
        return canSendMessages(chat) && (chat.creator || chat.default_banned_rights == null || !chat.default_banned_rights.send_plain);
    }

    public static boolean canSendMedia(TLRPC.Chat chat) {
        return canSendMessages(chat) && (chat.creator || chat.default_banned_rights == null || !chat.default_banned_rights.send_media);
    }
}

package org.telegram.ui;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/** Tells from the server's answers whether a funds card message really went out, and rebuilds its update if not. */
final class GatFundsCardDelivery {

    private GatFundsCardDelivery() {
    }

    static boolean contains(TLRPC.Updates updates, long userId, long dialogId, String cardText) {
        for (TLRPC.Update update : all(updates)) {
            if (update instanceof TLRPC.TL_updateNewMessage
                    && isCard(((TLRPC.TL_updateNewMessage) update).message, userId, dialogId, cardText, null)) {
                return true;
            }
        }
        return false;
    }

    // The id the server gave the message sent with this random id, or 0.
    static int acknowledgedId(TLRPC.Updates updates, long randomId) {
        if (updates instanceof TLRPC.TL_updateShortSentMessage) {
            return ((TLRPC.TL_updateShortSentMessage) updates).id;
        }
        for (TLRPC.Update update : all(updates)) {
            if (update instanceof TLRPC.TL_updateMessageID && ((TLRPC.TL_updateMessageID) update).random_id == randomId) {
                return ((TLRPC.TL_updateMessageID) update).id;
            }
        }
        return 0;
    }

    // The fetched card as a new-message update next to the send's own id updates, or null if it isn't the card.
    static TLRPC.Updates recovered(TLRPC.messages_Messages messages, TLRPC.Updates updates, int messageId, long userId,
                                   long dialogId, String cardText, boolean channel) {
        if (messages == null) {
            return null;
        }
        for (TLRPC.Message message : messages.messages) {
            if (message == null || message.id != messageId || !isCard(message, userId, dialogId, cardText, channel)) {
                continue;
            }
            TLRPC.TL_updates result = new TLRPC.TL_updates();
            for (TLRPC.Update update : all(updates)) {
                if (update instanceof TLRPC.TL_updateMessageID) {
                    result.updates.add(update);
                }
            }
            TLRPC.TL_updateNewMessage newMessage = new TLRPC.TL_updateNewMessage();
            newMessage.message = message;
            result.updates.add(newMessage);
            result.users.addAll(messages.users);
            result.chats.addAll(messages.chats);
            result.date = updates != null && updates.date != 0 ? updates.date : message.date;
            return result;
        }
        return null;
    }

    private static ArrayList<TLRPC.Update> all(TLRPC.Updates updates) {
        ArrayList<TLRPC.Update> result = new ArrayList<>();
        if (updates != null) {
            result.addAll(updates.updates);
            if (updates.update != null) {
                result.add(updates.update);
            }
        }
        return result;
    }

    // channel: null accepts a chat or a channel peer for a group dialog.
    private static boolean isCard(TLRPC.Message message, long userId, long dialogId, String cardText, Boolean channel) {
        if (message == null || cardText == null || !cardText.equals(message.message)) {
            return false;
        }
        boolean fromUser = message.from_id != null ? message.from_id.user_id == userId : message.out;
        if (!fromUser || message.peer_id == null) {
            return false;
        }
        if (dialogId > 0) {
            return message.peer_id instanceof TLRPC.TL_peerUser && message.peer_id.user_id == dialogId;
        }
        boolean inChannel = message.peer_id instanceof TLRPC.TL_peerChannel && message.peer_id.channel_id == -dialogId;
        boolean inChat = message.peer_id instanceof TLRPC.TL_peerChat && message.peer_id.chat_id == -dialogId;
        return channel == null ? inChannel || inChat : channel ? inChannel : inChat;
    }
}

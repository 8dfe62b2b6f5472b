/*
 * Turns peers into signed dialog ids and classifies ids. A user maps to its positive id, and a
 * chat or channel maps to its negated id. Positive ids carrying ENCRYPTED_MARK or FOLDER_MARK are
 * set apart from user ids.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class DialogObject {
    private static final long ENCRYPTED_MARK = 0x4000000000000000L;
    private static final long FOLDER_MARK = 0x2000000000000000L;

    /**
     * Checks user, then chat, then channel. User 5 gives 5, chat 7 gives -7, channel 9 gives -9,
     * and a peer with all three at zero gives 0.
     */
    public static long getPeerDialogId(TLRPC.Peer peer) {
        if (peer == null) {
            return 0;
        }
        if (peer.user_id != 0) {
            return peer.user_id;
        } else if (peer.chat_id != 0) {
            return -peer.chat_id;
        }
        return -peer.channel_id;
    }

    public static long getPeerDialogId(TLRPC.InputPeer peer) {
        if (peer == null) {
            return 0;
        }
        if (peer.user_id != 0) {
            return peer.user_id;
        } else if (peer.chat_id != 0) {
            return -peer.chat_id;
        }
        return -peer.channel_id;
    }

    public static void initDialog(TLRPC.Dialog dialog) {
        // Fills the id only while it is still 0, so an id that is already set is kept.
        if (dialog == null || dialog.id != 0 || dialog.peer == null) {
            return;
        }
        dialog.id = getPeerDialogId(dialog.peer);
    }

    public static boolean isEncryptedDialog(long dialogId) {
        return dialogId > 0 && (dialogId & ENCRYPTED_MARK) != 0;
    }

    public static boolean isFolderDialogId(long dialogId) {
        // An id carrying both marks counts as encrypted and not as a folder.
        return dialogId > 0 && (dialogId & FOLDER_MARK) != 0 && !isEncryptedDialog(dialogId);
    }

    public static boolean isChatDialog(long dialogId) {
        return dialogId < 0;
    }

    public static boolean isUserDialog(long dialogId) {
        return dialogId > 0 && !isEncryptedDialog(dialogId) && !isFolderDialogId(dialogId);
    }
}

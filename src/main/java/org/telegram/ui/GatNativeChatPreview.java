package org.telegram.ui;

import android.app.Activity;
import android.os.Bundle;

import org.telegram.messenger.UserConfig;

/** A native conversation to look at in the QA host: the account's own dialog, which needs no peer. */
final class GatNativeChatPreview {

    private GatNativeChatPreview() {
    }

    static ChatActivity create(Activity host, String key) {
        ChatActivity chat = new ChatActivity(new Bundle());
        chat.setDialogId(UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId());
        return chat;
    }
}

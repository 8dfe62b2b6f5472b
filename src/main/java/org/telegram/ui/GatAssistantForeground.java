package org.telegram.ui;

import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;

/** After an assistant was read, the lists and the unread counters of the current account are read again. */
final class GatAssistantForeground {

    private GatAssistantForeground() {
    }

    static void refresh() {
        NotificationCenter center = NotificationCenter.getInstance(UserConfig.selectedAccount);
        center.postNotificationName(NotificationCenter.dialogsNeedReload);
        center.postNotificationName(NotificationCenter.notificationsCountUpdated);
    }
}

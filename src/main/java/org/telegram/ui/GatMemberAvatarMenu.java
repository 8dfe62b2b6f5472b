/*
 * Shows a popup of actions for a chat member's avatar and keeps at most one open per instance,
 * because show dismisses the previous one before building a new one. The popup always has a
 * mention entry that runs openProfile. A second entry is added when the member is muted or
 * complaint reports are enabled. Its dismiss handler and a listener on the report setting both
 * work on the stored instance.
 */
package org.telegram.ui;

import android.view.Gravity;

import apkmanager.stringen.decode.H2725822d;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.ItemOptions;

final class GatMemberAvatarMenu {

    private ItemOptions popupWindow;

    void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    void show(ChatActivity chatActivity, ChatMessageCell cell, TLRPC.User user, float x, float y,
              Runnable openProfile, boolean muted, Runnable toggleModeration) {
        if (cell == null || user == null || cell.getContext() == null || cell.getRootView() == null) {
            return;
        }
        dismiss();

        String name = GatNativeChat.memberNickname(user);
        ItemOptions options = ItemOptions.makeOptions(chatActivity, cell)
                .setMinWidth(196)
                .add(R.drawable.msg_mention, H2725822d._se_v1("").intern() + name, () -> {
                    if (openProfile != null) {
                        openProfile.run();
                    }
                })
                .setDrawScrim(false)
                .setGravity(Gravity.LEFT)
                .forceBottom(true)
                .translate(0, -AndroidUtilities.dp(48));
        // The muted flag picks both the icon and the label, so one entry serves as either the mute
        // or the report action.
        if (muted || GatProtocolRepository.isComplaintReportEnabled(chatActivity.getCurrentAccount())) {
            options.add(muted ? R.drawable.msg_mute : R.drawable.msg_report,
                    muted ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern(),
                    () -> {
                        if (toggleModeration != null) {
                            toggleModeration.run();
                        }
                    });
        }
        this.popupWindow = options;
        options.setOnDismiss(() -> {
            // Only clears the field if it still holds this popup, so an older menu closing late
            // cannot drop a newer one.
            if (this.popupWindow == options) {
                this.popupWindow = null;
            }
        });
        int currentAccount = chatActivity.getCurrentAccount();
        boolean reportEnabled = GatProtocolRepository.isComplaintReportEnabled(currentAccount);
        // Close the menu when the report setting changes while it is open.
        GatProtocolRepository.listenComplaintReport(currentAccount, options.getLayout(), () -> {
            // Compares the setting to its value when the menu opened. A muted member's entry does
            // not depend on the setting, so that menu stays open.
            if (!muted && GatProtocolRepository.isComplaintReportEnabled(currentAccount) != reportEnabled) {
                options.dismiss();
            }
        });
        options.show();
    }
}

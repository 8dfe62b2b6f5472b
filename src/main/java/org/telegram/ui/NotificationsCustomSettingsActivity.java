/*
 * Fragment with a single on/off switch for the global notification setting of one chat type,
 * followed by a list of muted dialogs of that type. createView rebuilds the muted list from the
 * controller's dialogs on each call, then lays out the switch, an optional header and one row per
 * dialog in a scroll view. Toggling the switch stores the setting. If notifications are being
 * enabled while system notifications are off, it also shows NotificationPermissionDialog and turns
 * the switch back off when the user declines. Tapping a muted row unmutes that dialog and removes
 * the row.
 */
package org.telegram.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.GatNotificationSettings;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationsController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

import java.util.ArrayList;

public class NotificationsCustomSettingsActivity extends BaseFragment {
    /**
     * Chat type whose global switch and muted list this screen shows. Private chats get their own
     * title and every other type gets the groups title.
     */
    private final int currentType;
    /**
     * Muted dialogs of currentType. The list is filled in createView, not from the constructor
     * argument.
     */
    private final ArrayList<TLRPC.Dialog> exceptions;
    private Switch enabledSwitch;

    public NotificationsCustomSettingsActivity(int type, ArrayList<TLRPC.Dialog> exceptions, Theme.ResourcesProvider resourcesProvider, boolean load) {
        currentType = type;
        this.exceptions = new ArrayList<>();
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(currentType == NotificationsController.TYPE_PRIVATE ? R.string.NotificationsPrivateChats : R.string.NotificationsGroups));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the id the back button reports.
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        // Cleared before refilling so that a second createView does not list the same dialog
        // twice.
        exceptions.clear();
        for (TLRPC.Dialog dialog : getMessagesController().getAllDialogs()) {
            if (typeOf(dialog.id) == currentType && getNotificationsController().isMuted(dialog.id)) {
                exceptions.add(dialog);
            }
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        enabledSwitch = new Switch(context);
        enabledSwitch.setText(LocaleController.getString(R.string.Notifications));
        enabledSwitch.setTextSize(16);
        enabledSwitch.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        enabledSwitch.setChecked(getNotificationsController().isGlobalNotificationsEnabled(currentType));
        // Fires on user taps and also on programmatic setChecked calls, so the revert in
        // setEnabled flows back through here.
        enabledSwitch.setOnCheckedChangeListener((view, checked) -> setEnabled(checked));
        layout.addView(enabledSwitch, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56, 21, 0, 21, 0));
        // The header appears only when at least one muted dialog exists. It stays in place after
        // its rows are tapped away.
        if (!exceptions.isEmpty()) {
            layout.addView(row(context, LocaleController.getString(R.string.NotificationsExceptions), Theme.key_windowBackgroundWhiteGrayText2), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 40));
        }
        for (TLRPC.Dialog dialog : exceptions) {
            TextView row = row(context, dialogName(dialog.id), Theme.key_windowBackgroundWhiteBlackText);
            row.setOnClickListener(v -> {
                // The dialog captured per row is unmuted for the current account, and the tapped
                // row is then removed so the list matches the new state.
                GatNotificationSettings.setDialogMuted(currentAccount, dialog.id, false);
                layout.removeView(v);
            });
            layout.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        scrollView.addView(layout);
        fragmentView = scrollView;
        return fragmentView;
    }

    /**
     * The new value is stored before any permission check, so the preference changes even if the
     * system blocks notifications.
     */
    private void setEnabled(boolean enabled) {
        getNotificationsController().setGlobalNotificationsEnabled(currentType, enabled);
        if (enabled && getParentActivity() != null && !GatNotificationSettings.areSystemNotificationsEnabled()) {
            // granted is true below Android 13, where no runtime permission exists, or when
            // POST_NOTIFICATIONS is already held. In those cases the dialog opens system settings
            // instead of asking for the permission.
            boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getParentActivity().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            showDialog(new NotificationPermissionDialog(getParentActivity(), granted, allowed -> {
                // Unchecking the switch re-enters setEnabled(false) through the listener, which
                // stores the disabled value again.
                if (!allowed) {
                    enabledSwitch.setChecked(false);
                }
            }));
        }
    }

    private TextView row(Context context, String text, int colorKey) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(16);
        view.setSingleLine(true);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(AndroidUtilities.dp(21), 0, AndroidUtilities.dp(21), 0);
        view.setTextColor(Theme.getColor(colorKey));
        return view;
    }

    /**
     * User dialogs count as private. Otherwise the chat id is the negated dialog id, for example
     * dialog -100 looks up chat 100. A channel that is not a megagroup is TYPE_CHANNEL and
     * anything else is TYPE_GROUP.
     */
    private int typeOf(long dialogId) {
        if (DialogObject.isUserDialog(dialogId)) {
            return NotificationsController.TYPE_PRIVATE;
        }
        return ChatObject.isChannelAndNotMegaGroup(getMessagesController().getChat(-dialogId)) ? NotificationsController.TYPE_CHANNEL : NotificationsController.TYPE_GROUP;
    }

    /**
     * Uses the same sign rule as typeOf. Returns an empty string when the chat is not in the
     * controller.
     */
    private String dialogName(long dialogId) {
        if (DialogObject.isUserDialog(dialogId)) {
            return UserObject.getUserName(getMessagesController().getUser(dialogId));
        }
        TLRPC.Chat chat = getMessagesController().getChat(-dialogId);
        return chat != null ? chat.title : "";
    }
}

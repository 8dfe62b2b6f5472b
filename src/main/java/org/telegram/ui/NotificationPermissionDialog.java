/*
 * Builds a two-button alert that asks the user to turn on notifications. The positive button first
 * sends the user to grant access, then reports true to the optional callback. The negative button
 * only reports false. Callers pass openSettings when the runtime permission is already granted, so
 * that the system settings page is the only remaining route.
 */
package org.telegram.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.AlertDialog;

public class NotificationPermissionDialog extends AlertDialog {

    public NotificationPermissionDialog(Activity activity, boolean openSettings, Utilities.Callback<Boolean> whenDone) {
        super(new Builder(activity)
                .setTitle(activity.getString(R.string.Notifications))
                .setMessage(activity.getString(R.string.NotificationsPermissionText))
                .setPositiveButton(activity.getString(R.string.NotificationsAllow), (dialog, which) -> {
                    allow(activity, openSettings);
                    if (whenDone != null) {
                        whenDone.run(true);
                    }
                })
                .setNegativeButton(activity.getString(R.string.NotificationsNotNow), (dialog, which) -> {
                    if (whenDone != null) {
                        whenDone.run(false);
                    }
                }));
    }

    /**
     * On Android 13 and later without openSettings, this requests the POST_NOTIFICATIONS runtime
     * permission with request code 1. Otherwise, including every older release, it opens this
     * package's notification settings screen.
     */
    private static void allow(Activity activity, boolean openSettings) {
        if (!openSettings && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        } else {
            activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
        }
    }
}

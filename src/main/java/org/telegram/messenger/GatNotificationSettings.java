/*
 * Keeps per-account notification toggles and per-dialog mute overrides in the account's
 * notification `SharedPreferences` and pushes changes into the connection, notification and dialog
 * state. `apply` stores the three toggles together with a defaults version, enables or disables
 * the push connection, and deletes the global private, group and channel notification channels.
 * When background notifications are off it also hides those already shown, then broadcasts the
 * settings and count updates. Mute overrides are keyed by client user id and dialog id, so each
 * signed-in user keeps separate values.
 */
package org.telegram.messenger;

import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

import apkmanager.stringen.decode.StringDecoder;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

public final class GatNotificationSettings {

    private static final String KEY_INITIALIZED = "";
    private static final String KEY_SOUND_ENABLED = "";
    private static final String KEY_VIBRATE_ENABLED = "";
    private static final String KEY_BACKGROUND_ENABLED = "";
    private static final String KEY_DEFAULTS_VERSION = "";
    /**
     * `apply` writes this value, under a decoded key, each time it stores the toggles.
     */
    private static final int DEFAULTS_VERSION = 2;

    private GatNotificationSettings() {
    }

    public static boolean hasLocalState(int currentAccount) {
        // Reads a stored flag that is false when it has never been written.
        return preferences(currentAccount).getBoolean(StringDecoder._se_v1("").intern(), false);
    }

    public static void apply(int currentAccount, boolean sound, boolean vibrate, boolean background) {
        preferences(currentAccount).edit()
                .putBoolean(StringDecoder._se_v1("").intern(), true)
                .putInt(StringDecoder._se_v1("").intern(), DEFAULTS_VERSION)
                .putBoolean(StringDecoder._se_v1("").intern(), sound)
                .putBoolean(StringDecoder._se_v1("").intern(), vibrate)
                .putBoolean(StringDecoder._se_v1("").intern(), background)
                .apply();
        ConnectionsManager.getInstance(currentAccount).setPushConnectionEnabled(background);
        NotificationsController notificationsController = NotificationsController.getInstance(currentAccount);
        notificationsController.deleteNotificationChannelGlobal(NotificationsController.TYPE_PRIVATE);
        notificationsController.deleteNotificationChannelGlobal(NotificationsController.TYPE_GROUP);
        notificationsController.deleteNotificationChannelGlobal(NotificationsController.TYPE_CHANNEL);
        if (!background) {
            notificationsController.hideNotifications();
        }
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.notificationsSettingsUpdated);
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.notificationsCountUpdated, currentAccount);
    }

    public static boolean isSoundEnabled(int currentAccount) {
        // With nothing stored, sound is treated as on, while vibration and background
        // notifications default to off.
        return preferences(currentAccount).getBoolean(StringDecoder._se_v1("").intern(), true);
    }

    public static boolean isVibrateEnabled(int currentAccount) {
        return preferences(currentAccount).getBoolean(StringDecoder._se_v1("").intern(), false);
    }

    public static boolean isBackgroundNotifyEnabled(int currentAccount) {
        return preferences(currentAccount).getBoolean(StringDecoder._se_v1("").intern(), false);
    }

    public static boolean shouldMigrateLegacyAllEnabled(int currentAccount) {
        SharedPreferences preferences = preferences(currentAccount);
        // True only when the first flag is set, one key is absent, and three flags are true or
        // unset, since each of those reads defaults to true.
        return preferences.getBoolean(StringDecoder._se_v1("").intern(), false)
                && !preferences.contains(StringDecoder._se_v1("").intern())
                && preferences.getBoolean(StringDecoder._se_v1("").intern(), true)
                && preferences.getBoolean(StringDecoder._se_v1("").intern(), true)
                && preferences.getBoolean(StringDecoder._se_v1("").intern(), true);
    }

    public static boolean areSystemNotificationsEnabled() {
        // A system-wide setting for the app, independent of any account.
        return NotificationManagerCompat.from(ApplicationLoader.applicationContext).areNotificationsEnabled();
    }

    /**
     * Null means no user is signed in, `did` is zero, or no override is stored, which keeps "never
     * set" distinct from "explicitly unmuted".
     */
    public static Boolean getDialogMutedOverride(int currentAccount, long did) {
        long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (clientUserId <= 0 || did == 0) {
            return null;
        }
        String key = StringDecoder._se_v1("").intern() + clientUserId + StringDecoder._se_v1("").intern() + did;
        SharedPreferences preferences = preferences(currentAccount);
        return preferences.contains(key) ? preferences.getBoolean(key, false) : null;
    }

    public static void setDialogMuted(int currentAccount, long did, boolean muted) {
        long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (clientUserId <= 0 || did == 0) {
            return;
        }
        SharedPreferences preferences = preferences(currentAccount);
        String key = StringDecoder._se_v1("").intern() + clientUserId + StringDecoder._se_v1("").intern() + did;
        // Uses the standard per-dialog key with topic id 0; the integer stored under it is 2 when
        // muted and 0 when not.
        String prefKey = NotificationsController.getSharedPrefKey(did, 0);
        int value = muted ? 2 : 0;
        // Leaves early when both the override and the integer already hold the requested state, so
        // repeated calls neither write nor broadcast.
        if (preferences.contains(key) && preferences.getBoolean(key, false) == muted && preferences.getInt(StringDecoder._se_v1("").intern() + prefKey, -1) == value) {
            return;
        }
        // Writes the override and the integer in one edit and removes a second entry derived from
        // the same dialog key.
        preferences.edit()
                .putBoolean(key, muted)
                .putInt(StringDecoder._se_v1("").intern() + prefKey, value)
                .remove(StringDecoder._se_v1("").intern() + prefKey)
                .apply();

        TLRPC.Dialog dialog = MessagesController.getInstance(currentAccount).dialogs_dict.get(did);
        if (dialog != null) {
            if (dialog.notify_settings == null) {
                dialog.notify_settings = new TLRPC.TL_peerNotifySettings();
            }
            // Bit 4 marks `mute_until` as present; `Integer.MAX_VALUE` mutes with no end and 0
            // unmutes.
            dialog.notify_settings.flags |= 4;
            dialog.notify_settings.mute_until = muted ? Integer.MAX_VALUE : 0;
        }
        MessagesStorage.getInstance(currentAccount).setDialogFlags(did, muted ? 1 : 0);
        // Notifications already shown are removed only when muting; unmuting leaves the shade as
        // it is.
        if (muted) {
            NotificationsController.getInstance(currentAccount).removeNotificationsForDialog(did);
        }
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.notificationsSettingsUpdated);
    }

    private static SharedPreferences preferences(int currentAccount) {
        // Every read and write in this class goes to this account-specific preferences file.
        return MessagesController.getNotificationsSettings(currentAccount);
    }
}

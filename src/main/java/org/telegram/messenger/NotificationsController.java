/*
 * Posts, tracks and cancels Android notifications for one account, both for incoming unread
 * messages and for assistant alerts. getInstance keeps one controller per account number.
 * processNewMessages filters messages by mute state and per-type settings, then hands each one to
 * notify. On API 26 and later, notify creates the per-account channel if it is missing, then posts
 * under a string tag and records that tag. The two tag sets, guarded by the controller's own lock,
 * are what removeNotificationsForDialog, hideNotifications and cancelAssistantNotifications cancel
 * from. Assistant work is posted to the UI thread and rechecked there through a caller-supplied
 * condition.
 */
package org.telegram.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;
import android.util.SparseArray;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

public class NotificationsController {
    public static final int TYPE_GROUP = 0;
    public static final int TYPE_PRIVATE = 1;
    public static final int TYPE_CHANNEL = 2;
    /**
     * Indexed by the TYPE_ constants, so index 3 is the assistant channel; the same strings also
     * form the "enabled_" preference keys, e.g. "enabled_groups".
     */
    private static final String[] CHANNEL_IDS = {"groups", "private", "channels", "assistant"};
    private static final int TYPE_ASSISTANT = 3;
    private static final int MESSAGE_NOTIFICATION_ID = 1;
    private static final int ASSISTANT_NOTIFICATION_ID = 2;

    /**
     * Lock for lazy creation; a controller, once made, is kept in this map and returned for every
     * later call with that account number.
     */
    private static final SparseArray<NotificationsController> instances = new SparseArray<>();

    private final int currentAccount;
    /**
     * Tags (dialog id strings) of message notifications posted by notify and not yet cancelled
     * through this controller.
     */
    private final HashSet<String> dialogTags = new HashSet<>();
    /**
     * Tags of assistant notifications, kept apart because they are posted and cancelled under
     * ASSISTANT_NOTIFICATION_ID.
     */
    private final HashSet<String> assistantTags = new HashSet<>();

    public static NotificationsController getInstance(int num) {
        synchronized (instances) {
            NotificationsController instance = instances.get(num);
            if (instance == null) {
                instance = new NotificationsController(num);
                instances.put(num, instance);
            }
            return instance;
        }
    }

    private NotificationsController(int account) {
        currentAccount = account;
    }

    /**
     * Returns the decimal form of dialogId, e.g. -1001 gives "-1001".
     */
    public static String getSharedPrefKey(long dialogId, int topicId) {
        return String.valueOf(dialogId);
    }

    private NotificationManager getManager() {
        return (NotificationManager) ApplicationLoader.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Appends the account number so each account gets its own channel, e.g. TYPE_PRIVATE on
     * account 2 gives "private2".
     */
    private String channelId(int type) {
        return CHANNEL_IDS[type] + currentAccount;
    }

    /**
     * A local override, when set, wins over the server setting. Otherwise a dialog counts as muted
     * only while its mute_until is later than the connection's current time; an unknown dialog, or
     * one without settings, is treated as unmuted.
     */
    public boolean isMuted(long dialogId) {
        Boolean muted = GatNotificationSettings.getDialogMutedOverride(currentAccount, dialogId);
        if (muted != null) {
            return muted;
        }
        TLRPC.Dialog dialog = MessagesController.getInstance(currentAccount).dialogs_dict.get(dialogId);
        return dialog != null && dialog.notify_settings != null && dialog.notify_settings.mute_until > ConnectionsManager.getInstance(currentAccount).getCurrentTime();
    }

    /**
     * Sums unread_count over every dialog that isMuted reports as unmuted, e.g. counts 3 and 5
     * with the second dialog muted give 3.
     */
    public int getTotalUnreadCount() {
        int count = 0;
        for (TLRPC.Dialog dialog : MessagesController.getInstance(currentAccount).getAllDialogs()) {
            if (!isMuted(dialog.id)) {
                count += dialog.unread_count;
            }
        }
        return count;
    }

    void processNewMessages(ArrayList<MessageObject> messages) {
        // Notifies only while the main interface is paused and background notifications are on for
        // this account; otherwise the whole batch is skipped.
        if (!ApplicationLoader.mainInterfacePaused || !GatNotificationSettings.isBackgroundNotifyEnabled(currentAccount)) {
            return;
        }
        MessagesController controller = MessagesController.getInstance(currentAccount);
        for (MessageObject message : messages) {
            long dialogId = message.getDialogId();
            // Own outgoing messages, already read messages and messages in muted dialogs never
            // produce a notification.
            if (message.isOutOwner() || !message.messageOwner.unread || isMuted(dialogId)) {
                continue;
            }
            String title;
            int type;
            if (DialogObject.isUserDialog(dialogId)) {
                title = UserObject.getUserName(controller.getUser(dialogId));
                type = TYPE_PRIVATE;
            } else {
                // Non-user dialogs look up the chat by -dialogId; a missing chat yields an empty
                // title, which notify later replaces with the app label.
                TLRPC.Chat chat = controller.getChat(-dialogId);
                title = chat != null ? chat.title : "";
                type = ChatObject.isChannelAndNotMegaGroup(chat) ? TYPE_CHANNEL : TYPE_GROUP;
            }
            // Every dialog uses the same id with its own tag, so a newer message in a dialog
            // replaces that dialog's earlier notification rather than stacking beside it.
            if (isGlobalNotificationsEnabled(type)) {
                notify(type, String.valueOf(dialogId), MESSAGE_NOTIFICATION_ID, title, message.messageText);
            }
        }
    }

    /**
     * A missing key defaults to enabled.
     */
    public boolean isGlobalNotificationsEnabled(int type) {
        return MessagesController.getNotificationsSettings(currentAccount).getBoolean("enabled_" + CHANNEL_IDS[type], true);
    }

    public void setGlobalNotificationsEnabled(int type, boolean enabled) {
        MessagesController.getNotificationsSettings(currentAccount).edit().putBoolean("enabled_" + CHANNEL_IDS[type], enabled).apply();
        // Deleting the channel lets the next notify recreate it with the current sound and vibrate
        // settings.
        deleteNotificationChannelGlobal(type);
    }

    private void notify(int type, String tag, int id, CharSequence title, CharSequence text) {
        Context context = ApplicationLoader.applicationContext;
        NotificationManager manager = getManager();
        boolean sound = GatNotificationSettings.isSoundEnabled(currentAccount);
        boolean vibrate = GatNotificationSettings.isVibrateEnabled(currentAccount);
        Notification.Builder builder;
        // Android fixes a channel's sound and vibration when the channel is first created, so on
        // API 26 and later these settings apply only when the channel does not exist yet; before
        // API 26 they are set on each notification through defaults.
        if (Build.VERSION.SDK_INT >= 26) {
            if (manager.getNotificationChannel(channelId(type)) == null) {
                NotificationChannel channel = new NotificationChannel(channelId(type), context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_HIGH);
                if (!sound) {
                    channel.setSound(null, null);
                }
                channel.enableVibration(vibrate);
                manager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(context, channelId(type));
        } else {
            builder = new Notification.Builder(context);
            builder.setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0));
        }
        // Tapping opens the app's launch activity; request code 0 with FLAG_UPDATE_CURRENT makes
        // all these notifications share one PendingIntent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // A null or empty title falls back to the app label; this is always the case for assistant
        // notifications, which pass null.
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title != null && title.length() > 0 ? title : context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setAutoCancel(true);
        // Android replaces any shown notification that has the same tag and id pair.
        manager.notify(tag, id, builder.build());
        // The tag is recorded after posting, and the id picks the set: only
        // ASSISTANT_NOTIFICATION_ID goes to assistantTags.
        synchronized (this) {
            (id == ASSISTANT_NOTIFICATION_ID ? assistantTags : dialogTags).add(tag);
        }
    }

    public void removeNotificationsForDialog(long dialogId) {
        // Cancels even when no tag was recorded for the dialog; cancelling an absent notification
        // changes nothing.
        getManager().cancel(String.valueOf(dialogId), MESSAGE_NOTIFICATION_ID);
        synchronized (this) {
            dialogTags.remove(String.valueOf(dialogId));
        }
    }

    /**
     * Synchronized on the controller, so the nested cancelAssistantNotifications call re-enters
     * the same lock rather than waiting on it.
     */
    public synchronized void hideNotifications() {
        NotificationManager manager = getManager();
        for (String tag : dialogTags) {
            manager.cancel(tag, MESSAGE_NOTIFICATION_ID);
        }
        dialogTags.clear();
        cancelAssistantNotifications(null);
    }

    public void deleteNotificationChannelGlobal(int type) {
        if (Build.VERSION.SDK_INT >= 26) {
            getManager().deleteNotificationChannel(channelId(type));
        }
    }

    /**
     * Runs on the UI thread. The notification is skipped if stillCurrent has turned false by then,
     * or if the account's signed-in user id no longer equals userId.
     */
    public void showAssistantNotification(String key, long userId, BooleanSupplier stillCurrent) {
        AndroidUtilities.runOnUIThread(() -> {
            if (stillCurrent.getAsBoolean() && UserConfig.getInstance(currentAccount).getClientUserId() == userId) {
                notify(TYPE_ASSISTANT, key, ASSISTANT_NOTIFICATION_ID, null, null);
            }
        });
    }

    /**
     * A null key cancels and forgets every recorded assistant tag; otherwise only that one key is
     * cancelled and removed.
     */
    public synchronized void cancelAssistantNotifications(String key) {
        NotificationManager manager = getManager();
        for (String tag : key != null ? Collections.singleton(key) : assistantTags) {
            manager.cancel(tag, ASSISTANT_NOTIFICATION_ID);
        }
        if (key != null) {
            assistantTags.remove(key);
        } else {
            assistantTags.clear();
        }
    }

    /**
     * After rechecking stillCurrent on the UI thread, plays the default notification sound and
     * then a 200 ms vibration, each only when it is enabled for this account.
     */
    public void playAssistantMessageSound(BooleanSupplier stillCurrent) {
        AndroidUtilities.runOnUIThread(() -> {
            if (!stillCurrent.getAsBoolean()) {
                return;
            }
            Context context = ApplicationLoader.applicationContext;
            if (GatNotificationSettings.isSoundEnabled(currentAccount)) {
                Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (ringtone != null) {
                    ringtone.play();
                }
            }
            if (GatNotificationSettings.isVibrateEnabled(currentAccount)) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(200);
                }
            }
        });
    }
}

/*
 * Drives the settings screen reached from Mine with the AccountScreens helpers, on a signed-in
 * account and a started LaunchActivity. Clickable plain Views are the tap zones, which zones()
 * collects in traversal order. PROFILE and NOTIFY name two of these zones, and tap() clicks, idles
 * and lays out again so that the next lookup sees the new page. Private fields such as
 * loadingSettings, appSettingsLoaded, soundEnabled and chatBackground are read by reflection to
 * prove that edits wait for loaded settings. Other tests cover the private and group notification
 * pages, the permission prompt, and messages sent from a second account.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.AccountScreens.*;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.GatNotificationSettings;
import org.telegram.messenger.Utilities;
import org.telegram.start.AppStart;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GatSettingsActivityTest {
    /**
     * These are zone indices on the main page. The tests also use 0, 1, 3 and 4 directly, and
     * their meaning depends on which page is showing.
     */
    private static final int PROFILE = 1;
    private static final int NOTIFY = 2;

    private static ArrayList<View> zones(GatSettingsActivity settings) {
        return views(settings.getFragmentView(), v -> v.getClass() == View.class && v.hasOnClickListeners());
    }

    private static GatSettingsActivity openSettings(LaunchActivity activity) throws Exception {
        GatSettingsActivity settings = (GatSettingsActivity) openRow(activity, openMine(activity), SETTINGS);
        // The screen opens while its settings are still loading. Tests start only once
        // loadingSettings is false, when the outcome of the load can be checked.
        assertTrue(waitUntil(() -> !(Boolean) field(settings, "loadingSettings")));
        return settings;
    }

    private static void tap(LaunchActivity activity, View view) {
        view.performClick();
        idle();
        layout(activity);
    }

    private static boolean modalAfter(GatSettingsActivity settings, Runnable action) {
        // Any dialog still up is dismissed first, so a true result means the action itself opened
        // a dialog.
        if (settings.getVisibleDialog() != null) {
            settings.getVisibleDialog().dismiss();
        }
        action.run();
        return dialog(settings) != null;
    }

    @Test
    public void settingsLoadFailureIsShownAndEditsWaitForLoadedSettings() throws Exception {
        signIn(phone(), "Ann");
        LaunchActivity activity = start();
        GatSettingsActivity settings = openSettings(activity);
        // The settings load fails, so a dialog is showing and appSettingsLoaded stays false.
        assertNotNull(dialog(settings));
        assertFalse((Boolean) field(settings, "appSettingsLoaded"));

        tap(activity, zones(settings).get(NOTIFY));
        // Zone 1 on the notification page toggles sound. With settings unloaded, it must only show
        // a modal and leave soundEnabled unchanged.
        boolean sound = (Boolean) field(settings, "soundEnabled");
        assertTrue(modalAfter(settings, () -> tap(activity, zones(settings).get(1))));
        assertEquals(sound, field(settings, "soundEnabled"));

        tap(activity, zones(settings).get(0));
        tap(activity, zones(settings).get(PROFILE));
        // Activities already started are drained, so the assertNull below only sees what the zone
        // 1 tap starts. That tap must show a modal instead of starting an activity.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
        }
        assertTrue(modalAfter(settings, () -> tap(activity, zones(settings).get(1))));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Zone 3 on the same page must also end in an AlertDialog.
        assertTrue(modalAfter(settings, () -> tap(activity, zones(settings).get(3))));
        assertTrue(settings.getVisibleDialog() instanceof AlertDialog);
    }

    @Test
    public void privateChatNotificationsCanBeTurnedOffAndMutedChatsUnmuted() throws Exception {
        // Ann signs in on account 0 and Bob on account 1, so Bob's messages arrive at Ann through
        // account 0.
        TLRPC.User ann = signIn(phone(), "Ann");
        TLRPC.User bob = AppStart.signIn(1, phone(), "Bob");
        // Account 0's notification settings are applied before start, so the screen opens from a
        // known state.
        GatNotificationSettings.apply(0, true, false, true);
        LaunchActivity activity = start();
        GatSettingsActivity settings = openSettings(activity);
        tap(activity, zones(settings).get(NOTIFY));
        ArrayList<View> rows = views(settings.getFragmentView(), v -> v.getClass() == FrameLayout.class && v.hasOnClickListeners());
        // On the notification page, the second-last clickable FrameLayout is taken as the
        // private-chats row and the last as the groups row.
        tap(activity, rows.get(rows.size() - 2));
        NotificationsCustomSettingsActivity privateChats = (NotificationsCustomSettingsActivity) top(activity);
        Switch enabled = (Switch) views(privateChats.getFragmentView(), v -> v instanceof Switch).get(0);
        // The private-chats switch starts on, and one click must turn it off.
        assertTrue(enabled.isChecked());
        enabled.performClick();
        assertFalse(enabled.isChecked());

        NotificationManager manager = (NotificationManager) ApplicationLoader.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // mainInterfacePaused is set before sending, because the notification checks below depend
        // on the app being treated as paused.
        ApplicationLoader.mainInterfacePaused = true;
        TLRPC.TL_messages_sendMessage send = new TLRPC.TL_messages_sendMessage();
        send.peer = new TLRPC.TL_inputPeerUser();
        send.peer.user_id = ann.id;
        send.peer.access_hash = ann.access_hash;
        send.message = "are you there";
        send.random_id = Utilities.random.nextLong();
        // Account 1 sends to Ann. Bob's dialog appearing in account 0 proves the message arrived,
        // and with private notifications off, no notification tagged with Bob's id and id 1 may
        // exist.
        AppStart.request(1, send, ConnectionsManager.RequestFlagFailOnServerErrors);
        assertTrue(waitUntil(() -> getDialog(bob.id) != null));
        assertNull(shadowOf(manager).getNotification(String.valueOf(bob.id), 1));

        enabled.performClick();
        // A fresh random_id makes this send a new message rather than a repeat of the first. With
        // the switch back on, the notification must be posted.
        send.random_id = Utilities.random.nextLong();
        AppStart.request(1, send, ConnectionsManager.RequestFlagFailOnServerErrors);
        assertTrue(waitUntil(() -> shadowOf(manager).getNotification(String.valueOf(bob.id), 1) != null));

        // Muting Bob in account 0 and reopening the page makes him the page's only exception.
        // Clicking it must record an unmuted override (FALSE).
        GatNotificationSettings.setDialogMuted(0, bob.id, true);
        privateChats.finishFragment();
        idle();
        tap(activity, rows.get(rows.size() - 2));
        NotificationsCustomSettingsActivity again = (NotificationsCustomSettingsActivity) top(activity);
        // Switch is a TextView subclass, so it is excluded to leave only the exception rows.
        ArrayList<View> exceptions = views(again.getFragmentView(), v -> v instanceof TextView && v.hasOnClickListeners() && !(v instanceof Switch));
        assertEquals(1, exceptions.size());
        assertEquals("Bob", ((TextView) exceptions.get(0)).getText().toString());
        exceptions.get(0).performClick();
        assertEquals(Boolean.FALSE, GatNotificationSettings.getDialogMutedOverride(0, bob.id));
    }

    @Test
    public void turningNotificationsOnWhileTheSystemBlocksThemAsksForThePermission() throws Exception {
        signIn(phone(), "Ann");
        LaunchActivity activity = start();
        GatSettingsActivity settings = openSettings(activity);
        tap(activity, zones(settings).get(NOTIFY));
        ArrayList<View> rows = views(settings.getFragmentView(), v -> v.getClass() == FrameLayout.class && v.hasOnClickListeners());
        tap(activity, rows.get(rows.size() - 1));
        NotificationsCustomSettingsActivity groups = (NotificationsCustomSettingsActivity) top(activity);
        Switch enabled = (Switch) views(groups.getFragmentView(), v -> v instanceof Switch).get(0);
        // The first click turns group notifications off. Once the system blocks notifications,
        // turning them back on must go through NotificationPermissionDialog.
        enabled.performClick();
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);

        enabled.performClick();
        assertTrue(groups.getVisibleDialog() instanceof NotificationPermissionDialog);
        // The negative button leaves the switch off. The positive button turns it on and requests
        // POST_NOTIFICATIONS.
        press((AlertDialog) groups.getVisibleDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(enabled.isChecked());

        enabled.performClick();
        press((AlertDialog) groups.getVisibleDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(enabled.isChecked());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aPreviewedChatBackgroundIsOnlyAppliedOnceTheSettingsLoaded() throws Exception {
        signIn(phone(), "Ann");
        LaunchActivity activity = start();
        GatSettingsActivity settings = openSettings(activity);
        // The load failure dialog is dismissed so that zone 4, the chat background page, can be
        // tapped. That page's tap zones are the background tiles, at least three of them.
        settings.getVisibleDialog().dismiss();
        tap(activity, zones(settings).get(4));
        String before = (String) field(settings, "chatBackground");
        ArrayList<View> tiles = zones(settings);
        assertTrue(tiles.size() >= 3);

        tap(activity, tiles.get(1));
        AlertDialog preview = dialog(settings);
        assertNotNull(preview);
        // Confirming the preview while settings are unloaded must show another dialog. It must
        // also leave both the screen's chatBackground and the stored background of account 0
        // unchanged.
        press(preview, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(dialog(settings));
        assertEquals(before, field(settings, "chatBackground"));
        assertEquals(before, GatChatAppearanceSettings.getBackground(0));
    }

    private static TLRPC.Dialog getDialog(long id) {
        // Looks up the dialog keyed by the peer id in account 0's dialogs_dict.
        return org.telegram.messenger.MessagesController.getInstance(0).dialogs_dict.get(id);
    }
}

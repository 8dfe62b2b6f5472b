/*
 * Checks what NotificationsController puts into the Android NotificationManager, reading it back
 * through Robolectric's shadow by tag and id. Chat notifications are tagged with the sender's
 * dialog id and use id 1, and assistant notifications use the given tag and id 2. Two accounts are
 * signed in as in the other tests, with Alice sending to Bob.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.TLRPC;

@RunWith(RobolectricTestRunner.class)
public class NotificationsControllerTest {
    private TLRPC.User alice;
    private TLRPC.User bob;
    private NotificationManager manager;

    @Before
    public void signIn() {
        alice = TestAccounts.signIn(0, "Alice");
        bob = TestAccounts.signIn(1, "Bob");
        MessagesController.getInstance(0).putUser(bob, false);
        manager = (NotificationManager) ApplicationLoader.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messageArrivingInTheBackgroundIsNotifiedUntilTheChatIsRead() {
        GatNotificationSettings.apply(1, true, false, true);
        // Marking the main interface paused makes the message arrive as if the app were in the
        // background, the case in which a notification is expected.
        ApplicationLoader.mainInterfacePaused = true;
        TestAccounts.Events received = new TestAccounts.Events(1, NotificationCenter.didReceiveNewMessages);
        SendMessagesHelper.getInstance(0).sendMessage(SendMessagesHelper.SendMessageParams.of("are you there", bob.id));
        received.await(NotificationCenter.didReceiveNewMessages);

        assertNotNull(shadowOf(manager).getNotification(String.valueOf(alice.id), 1));
        // Removing notifications for Alice's dialog must cancel the one already shown.
        NotificationsController.getInstance(1).removeNotificationsForDialog(alice.id);
        assertNull(shadowOf(manager).getNotification(String.valueOf(alice.id), 1));
    }

    @Test
    public void mutedDialogsDoNotCountAsUnread() {
        TestAccounts.Events received = new TestAccounts.Events(1, NotificationCenter.didReceiveNewMessages);
        SendMessagesHelper.getInstance(0).sendMessage(SendMessagesHelper.SendMessageParams.of("ping", bob.id));
        received.await(NotificationCenter.didReceiveNewMessages);
        assertEquals(1, NotificationsController.getInstance(1).getTotalUnreadCount());

        TLRPC.Dialog dialog = MessagesController.getInstance(1).dialogs_dict.get(alice.id);
        dialog.notify_settings = new TLRPC.TL_peerNotifySettings();
        // Muting the cached dialog until Integer.MAX_VALUE drops the total from 1 to 0 with no
        // further call, so the count is computed from the dialog's current notify_settings.
        dialog.notify_settings.mute_until = Integer.MAX_VALUE;
        assertEquals(0, NotificationsController.getInstance(1).getTotalUnreadCount());
    }

    @Test
    public void assistantNotificationIsShownOnlyWhileStillCurrent() {
        NotificationsController controller = NotificationsController.getInstance(0);
        // The supplier says whether the notification is still current. settle lets the queued work
        // run, and a false answer means nothing is posted.
        controller.showAssistantNotification("helper", alice.id, () -> false);
        TestAccounts.settle();
        assertNull(shadowOf(manager).getNotification("helper", 2));

        controller.showAssistantNotification("helper", alice.id, () -> true);
        TestAccounts.settle();
        assertNotNull(shadowOf(manager).getNotification("helper", 2));

        // Passing null cancels the "helper" notification, as the next assertion expects.
        controller.cancelAssistantNotifications(null);
        assertNull(shadowOf(manager).getNotification("helper", 2));
    }

    @Test
    public void turningBackgroundNotificationsOffHidesThem() {
        NotificationsController controller = NotificationsController.getInstance(0);
        controller.showAssistantNotification("helper", alice.id, () -> true);
        TestAccounts.settle();
        assertTrue(shadowOf(manager).size() > 0);
        // Switching account 0's settings off hides notifications already shown, with no settle
        // needed.
        GatNotificationSettings.apply(0, false, false, false);
        assertNull(shadowOf(manager).getNotification("helper", 2));
    }
}

/*
 * Exercises ContactsController for account 0 under Robolectric: loading contacts after sign-in,
 * joining first and last names, and dropping the contacts on logout. Loading is awaited through
 * TestAccounts.Events, which keeps each contactsDidLoad it sees.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsControllerTest {

    @Test
    public void signedInAccountLoadsItsContacts() {
        TestAccounts.signIn(0, "Alice");
        TestAccounts.Events loaded = new TestAccounts.Events(0, NotificationCenter.contactsDidLoad);
        ContactsController.getInstance(0).checkAppAccount();
        loaded.await(NotificationCenter.contactsDidLoad);
        assertNotNull(ContactsController.getInstance(0).contacts);

        // A forced reload posts contactsDidLoad again, so the recorded list reaches two entries.
        ContactsController.getInstance(0).loadContacts(true, 0);
        TestAccounts.waitFor(() -> loaded.posted.size() == 2);
    }

    @Test
    public void namesAreJoinedFromTheirNonEmptyParts() {
        // formatName trims each part and skips a null or empty one, so " Ann " and "Lee" give "Ann
        // Lee" and two null parts give an empty string.
        assertEquals("Ann Lee", ContactsController.formatName(" Ann ", "Lee"));
        assertEquals("Lee", ContactsController.formatName(null, "Lee"));
        assertEquals("Ann", ContactsController.formatName("Ann", ""));
        assertTrue(ContactsController.formatName(null, null).isEmpty());
    }

    @Test
    public void signingOutDropsTheContacts() {
        TestAccounts.signIn(0, "Alice");
        ContactsController.getInstance(0).checkAppAccount();
        MessagesController.getInstance(0).performLogout(1);
        assertTrue(ContactsController.getInstance(0).contacts.isEmpty());
    }
}

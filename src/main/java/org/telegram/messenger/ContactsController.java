/*
 * Per-account singleton that loads the contact list with one request and applies the response on
 * the UI thread. It stores the returned users, replaces the list and posts contactsDidLoad. A
 * generation counter lets cleanup invalidate any response still in flight, and checkAppAccount
 * either clears everything or starts a load when none has succeeded yet.
 */
package org.telegram.messenger;

import android.util.SparseArray;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

public class ContactsController {
    private static final SparseArray<ContactsController> instances = new SparseArray<>();

    private final int currentAccount;
    public ArrayList<TLRPC.TL_contact> contacts = new ArrayList<>();
    private boolean contactsLoaded;
    private boolean loadingContacts;
    /**
     * Bumped by cleanup; a response is applied only if the counter still matches the value
     * captured when its request was sent.
     */
    private int loadGeneration;

    public static ContactsController getInstance(int num) {
        synchronized (instances) {
            ContactsController instance = instances.get(num);
            if (instance == null) {
                instance = new ContactsController(num);
                instances.put(num, instance);
            }
            return instance;
        }
    }

    private ContactsController(int account) {
        currentAccount = account;
    }

    /**
     * Trims both parts and joins them with a single space, dropping an empty side. For example, ("
     * Ann ", null) gives "Ann", and ("Ann", "Lee") gives "Ann Lee".
     */
    public static String formatName(String firstName, String lastName) {
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        if (first.length() == 0) {
            return last;
        }
        return last.length() == 0 ? first : first + " " + last;
    }

    public void checkAppAccount() {
        if (!UserConfig.getInstance(currentAccount).isClientActivated()) {
            cleanup();
        } else if (!contactsLoaded) {
            // Runs only until one load has succeeded, since contactsLoaded is set only for a
            // contacts response.
            loadContacts(false, 0);
        }
    }

    public void loadContacts(boolean fromCache, long hash) {
        // A call made while a request is pending is dropped rather than queued.
        if (loadingContacts) {
            return;
        }
        loadingContacts = true;
        int generation = loadGeneration;
        ConnectionsManager.getInstance(currentAccount).sendRequest(new TLRPC.TL_contacts_getContacts(), (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // A response for a request sent before the last cleanup is ignored entirely, including
            // its loading flag, which cleanup has already reset.
            if (generation != loadGeneration) {
                return;
            }
            loadingContacts = false;
            // Any other response only clears the loading flag, so contactsLoaded stays false and
            // the next checkAppAccount tries again.
            if (response instanceof TLRPC.TL_contacts_contacts) {
                TLRPC.TL_contacts_contacts res = (TLRPC.TL_contacts_contacts) response;
                // Users are stored in memory and on disk before the notification is posted, so
                // listeners can resolve each contact's user.
                MessagesController.getInstance(currentAccount).putUsers(res.users, false);
                MessagesStorage.getInstance(currentAccount).putUsersAndChats(res.users, null, true, true);
                // A new list replaces the old one, so a reader still holding the previous list
                // never sees it change.
                contacts = new ArrayList<>(res.contacts);
                contactsLoaded = true;
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.contactsDidLoad);
            }
        }));
    }

    void cleanup() {
        contacts = new ArrayList<>();
        contactsLoaded = false;
        loadingContacts = false;
        loadGeneration++;
    }
}

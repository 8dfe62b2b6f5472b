/*
 * Routes integer-keyed events from senders to registered observers, with one center per account
 * plus a global center that uses account -1. Each event id comes from incrementing totalEvents at
 * class initialisation, so the declaration order sets the values, and inserting a constant shifts
 * every id after it. Observers register per event id. postNotificationName always delivers on the
 * main thread, calling back directly when already there and otherwise posting to it.
 */
package org.telegram.messenger;

import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;

public class NotificationCenter {
    /**
     * Starting at 1 means no event id is 0.
     */
    private static int totalEvents = 1;

    public static final int dialogsNeedReload = totalEvents++;
    public static final int updateInterfaces = totalEvents++;
    public static final int mainUserInfoChanged = totalEvents++;
    public static final int gatGroupMemberMuteChanged = totalEvents++;
    public static final int didSetNewWallpapper = totalEvents++;
    public static final int friendRequestBadgeChanged = totalEvents++;
    public static final int fileUploaded = totalEvents++;
    public static final int fileUploadFailed = totalEvents++;
    public static final int blockedUsersDidLoad = totalEvents++;
    public static final int assistantMessageReceived = totalEvents++;
    public static final int notificationsCountUpdated = totalEvents++;
    public static final int notificationsSettingsUpdated = totalEvents++;
    public static final int messagesRead = totalEvents++;
    public static final int messagesDidLoad = totalEvents++;
    public static final int didReceiveNewMessages = totalEvents++;
    public static final int loadingMessagesFailed = totalEvents++;
    public static final int messagePlayingDidStart = totalEvents++;
    public static final int messagePlayingPlayStateChanged = totalEvents++;
    public static final int messagePlayingProgressDidChanged = totalEvents++;
    public static final int httpFileDidLoad = totalEvents++;
    public static final int httpFileDidFailedLoad = totalEvents++;
    public static final int didUpdateConnectionState = totalEvents++;
    public static final int contactsDidLoad = totalEvents++;
    public static final int closeChatActivity = totalEvents++;
    public static final int chatInfoDidLoad = totalEvents++;
    public static final int filePreparingFailed = totalEvents++;
    public static final int fileNewChunkAvailable = totalEvents++;
    public static final int voiceTranscriptionUpdate = totalEvents++;
    public static final int appUpdateAvailable = totalEvents++;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    private static final SparseArray<NotificationCenter> instances = new SparseArray<>();
    /**
     * Created lazily under the instances lock. It has its own observer lists, separate from every
     * per-account center.
     */
    private static NotificationCenter globalInstance;

    private final int currentAccount;
    private final SparseArray<ArrayList<NotificationCenterDelegate>> observers = new SparseArray<>();

    private NotificationCenter(int account) {
        currentAccount = account;
    }

    public static NotificationCenter getInstance(int account) {
        synchronized (instances) {
            NotificationCenter instance = instances.get(account);
            if (instance == null) {
                instance = new NotificationCenter(account);
                instances.put(account, instance);
            }
            return instance;
        }
    }

    public static NotificationCenter getGlobalInstance() {
        synchronized (instances) {
            if (globalInstance == null) {
                globalInstance = new NotificationCenter(-1);
            }
            return globalInstance;
        }
    }

    public void addObserver(NotificationCenterDelegate observer, int id) {
        synchronized (observers) {
            ArrayList<NotificationCenterDelegate> list = observers.get(id);
            if (list == null) {
                list = new ArrayList<>();
                observers.put(id, list);
            }
            // An observer is stored at most once per id, so a single removeObserver call
            // unregisters it.
            if (!list.contains(observer)) {
                list.add(observer);
            }
        }
    }

    public void removeObserver(NotificationCenterDelegate observer, int id) {
        synchronized (observers) {
            ArrayList<NotificationCenterDelegate> list = observers.get(id);
            if (list != null) {
                // The list stays in the map even when it becomes empty.
                list.remove(observer);
            }
        }
    }

    public void postNotificationName(int id, Object... args) {
        // On the main thread, observers are called before this returns. From any other thread,
        // delivery happens later and uses the same args array object.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(id, args);
        } else {
            AndroidUtilities.runOnUIThread(() -> deliver(id, args));
        }
    }

    private void deliver(int id, Object[] args) {
        ArrayList<NotificationCenterDelegate> snapshot;
        synchronized (observers) {
            ArrayList<NotificationCenterDelegate> list = observers.get(id);
            if (list == null || list.isEmpty()) {
                return;
            }
            // The copy lets observers add or remove observers inside their callbacks, and it means
            // the lock is not held while observer code runs.
            snapshot = new ArrayList<>(list);
        }
        for (NotificationCenterDelegate observer : snapshot) {
            synchronized (observers) {
                ArrayList<NotificationCenterDelegate> list = observers.get(id);
                // An observer removed by an earlier callback in the same delivery is skipped. An
                // observer added during delivery is not called until the next post.
                if (list == null || !list.contains(observer)) {
                    continue;
                }
            }
            // Called outside the lock, so an observer may call addObserver or removeObserver
            // without deadlocking.
            observer.didReceivedNotification(id, currentAccount, args);
        }
    }
}

/*
 * Tracks, for each account and assistant key, the last seen issue or message and decides whether a
 * newer one should show a notification or play a sound. State lives in two static maps guarded by
 * the class lock: per-account state tied to a user id, and the assistant currently being read on
 * each account. A generation counter on each tracked assistant is bumped whenever its scope, read
 * state or latest item changes; notification callbacks capture it, and stillCurrent compares it
 * later so a stale notification is dropped. observe and observeEvent feed updates, while markRead,
 * setReading, suspend and pause cancel shown notifications and invalidate pending ones.
 */
package org.telegram.ui;

import apkmanager.stringen.decode.H2725822d;

import java.util.HashMap;

import org.telegram.messenger.GatNotificationSettings;
import org.telegram.messenger.NotificationsController;
import org.telegram.messenger.UserConfig;

final class GatAssistantNotifications {
    /**
     * Keyed by account index; each entry holds one Observed per tracked assistant key.
     */
    private static final HashMap<Integer, AccountState> accounts = new HashMap<>();
    /**
     * At most one assistant being read per account.
     */
    private static final HashMap<Integer, Reading> readingAssistants = new HashMap<>();

    private GatAssistantNotifications() {
    }

    private static boolean isReading(int account, String key) {
        Reading reading = readingAssistants.get(account);
        return reading != null && key.equals(reading.key);
    }

    /**
     * Only moves forward: an id lower than the stored one is ignored, and a matching or higher one
     * bumps the generation and cancels that assistant's notifications.
     */
    static synchronized void markRead(int account, String key, long lastMessageId) {
        AccountState state = accounts.get(account);
        Observed observed = state == null ? null : state.assistants.get(key);
        if (observed != null && lastMessageId >= observed.messageId) {
            observed.messageId = lastMessageId;
            observed.generation++;
            NotificationsController.getInstance(account).cancelAssistantNotifications(key);
        }
    }

    static synchronized void observe(int account, String key, String issue, long openedAt,
                                     boolean group, boolean notificationsEnabled, boolean currentlyReading) {
        // Passes currentlyReading as the foreground scope with no background scope and not as an
        // event, so it can notify only if an earlier call had already put the assistant in scope.
        observe(account, key, issue, openedAt, group, notificationsEnabled, currentlyReading, false, false);
    }

    private static void observe(int account, String key, String issue, long openedAt,
                                boolean group, boolean notificationsEnabled, boolean foreground,
                                boolean background, boolean fromEvent) {
        // Only account indexes 0 to 3 are tracked.
        if (account < 0 || account >= 4) return;
        UserConfig userConfig = UserConfig.getInstance(account);
        long userId = userConfig.getClientUserId();
        // An account that is not selected, not activated or without a user id loses all its state.
        if (account != UserConfig.selectedAccount || !userConfig.isClientActivated() || userId <= 0) {
            pause(account);
            return;
        }
        // Only three keys are tracked; any other key is ignored.
        if (!H2725822d._se_v1("").intern().equals(key)
                && !H2725822d._se_v1("").intern().equals(key)
                && !H2725822d._se_v1("").intern().equals(key)) return;
        HashMap<Integer, AccountState> states = accounts;
        AccountState state = states.get(account);
        // A different user id on the same account starts fresh state, so nothing from the previous
        // user carries over.
        if (state == null || state.userId != userId) {
            state = new AccountState(userId);
            states.put(account, state);
        }
        Observed observed = state.assistants.get(key);
        if (observed == null) {
            observed = new Observed();
            state.assistants.put(key, observed);
        }
        String normalizedIssue = issue == null ? "" : issue.trim();
        long normalizedTime = Math.max(0, openedAt);
        boolean eligible = !group && notificationsEnabled;
        boolean reading = isReading(account, key);
        // The first sighting never alerts: a notify needs the assistant already in scope or an
        // event, and is suppressed while the assistant is being read.
        boolean notify = observed.enabled && eligible && (foreground || background)
                && (fromEvent || observed.foreground || observed.background)
                && !reading;

        // A change of scope bumps the generation so pending callbacks from the old scope fail
        // their check.
        boolean scopeChanged = observed.enabled != eligible || observed.foreground != foreground
                || observed.background != background;
        observed.enabled = eligible;
        observed.foreground = foreground;
        observed.background = background;
        if (scopeChanged) observed.generation++;
        if (!eligible) NotificationsController.getInstance(account).cancelAssistantNotifications(key);
        // With neither an issue nor a time, the scope is cleared and nothing is recorded.
        if (normalizedIssue.isEmpty() && normalizedTime == 0) {
            observed.foreground = false;
            observed.background = false;
            observed.generation++;
            return;
        }
        boolean newBackendIssue = false;
        // Issues with this prefix carry a message id in the text after their first eight
        // characters; an unparsable id ignores the update, though the scope set above remains.
        if (normalizedIssue.startsWith(H2725822d._se_v1("").intern())) {
            long messageId;
            try {
                messageId = Long.parseLong(normalizedIssue.substring(8));
            } catch (NumberFormatException ignored) {
                return;
            }
            // Negative or older ids are ignored; an equal id is stored but is not new.
            if (messageId < 0 || messageId < observed.messageId) return;
            // The first id seen, with -1 stored, is not new: stored -1 and incoming 5 record 5
            // silently, while stored 5 and incoming 7 count as new.
            newBackendIssue = observed.messageId >= 0 && messageId > observed.messageId;
            observed.messageId = messageId;
        } else {
            boolean sameIssue = !normalizedIssue.isEmpty() && normalizedIssue.equals(observed.issue);
            boolean staleTimestamp = observed.openedAt > 0 && normalizedTime < observed.openedAt;
            // E.g. stored "a" at 100: "b" at 150 is new; "b" at 90 is stale and dropped; "a" at
            // 200 only advances the time.
            newBackendIssue = observed.initialized && !sameIssue && !staleTimestamp
                    && (normalizedTime > observed.openedAt
                    || (normalizedTime == 0 && !normalizedIssue.equals(observed.issue)));
            if (staleTimestamp && !sameIssue) return;
            if (!normalizedIssue.isEmpty()) observed.issue = normalizedIssue;
            // openedAt never decreases.
            observed.openedAt = Math.max(observed.openedAt, normalizedTime);
            observed.initialized = true;
        }
        if (newBackendIssue) observed.generation++;
        if (newBackendIssue && notify) {
            // The callback checks these exact objects and generation, so any later change cancels
            // it.
            long expectedGeneration = observed.generation;
            AccountState expectedState = state;
            Observed expectedObserved = observed;
            // Background scope shows a notification; otherwise only a sound is played.
            if (background) {
                NotificationsController.getInstance(account).showAssistantNotification(key, userId, () -> stillCurrent(account, key, expectedState, expectedObserved, expectedGeneration));
            } else {
                NotificationsController.getInstance(account).playAssistantMessageSound(() -> stillCurrent(account, key, expectedState, expectedObserved, expectedGeneration));
            }
        }
    }

    static synchronized void observeEvent(int account, String key, String issue, long openedAt,
                                          boolean group, boolean notificationsEnabled, boolean currentlyReading) {
        // Background scope needs the assistant not being read, background notifications on for the
        // account, and system notifications enabled.
        boolean background = !currentlyReading
                && GatNotificationSettings.isBackgroundNotifyEnabled(account)
                && GatNotificationSettings.areSystemNotificationsEnabled();
        observe(account, key, issue, openedAt, group, notificationsEnabled, currentlyReading, background,
                true);
    }

    /**
     * Drops all tracked state and reading state for the account and cancels its assistant
     * notifications with a null key.
     */
    static synchronized void pause(int account) {
        accounts.remove(account);
        readingAssistants.remove(account);
        NotificationsController.getInstance(account).cancelAssistantNotifications(null);
    }

    static synchronized void setReading(int account, String key, Object owner, boolean reading) {
        HashMap<Integer, Reading> readingStates = readingAssistants;
        Reading current = readingStates.get(account);
        // Only the owner that set the reading state, compared by identity, can clear it, so an
        // earlier reader closing cannot clear a later one.
        if (reading) readingStates.put(account, new Reading(key, owner));
        else if (current != null && current.owner == owner) readingStates.remove(account);
        if (reading) {
            AccountState state = accounts.get(account);
            Observed observed = state == null ? null : state.assistants.get(key);
            // Starting to read invalidates pending callbacks and cancels shown notifications for
            // that key.
            if (observed != null) observed.generation++;
            NotificationsController.getInstance(account).cancelAssistantNotifications(key);
        }
    }

    /**
     * True only while the same state and Observed objects are stored, the generation is unchanged,
     * the assistant is enabled and in scope, not being read, and the account is still selected and
     * activated for the same user.
     */
    private static synchronized boolean stillCurrent(int account, String key, AccountState expectedState,
                                                     Observed expectedObserved, long generation) {
        UserConfig userConfig = UserConfig.getInstance(account);
        return accounts.get(account) == expectedState
                && expectedState.assistants.get(key) == expectedObserved
                && expectedObserved.generation == generation
                && expectedObserved.enabled
                && (expectedObserved.foreground || expectedObserved.background)
                && !isReading(account, key)
                && account == UserConfig.selectedAccount
                && userConfig.isClientActivated()
                && userConfig.getClientUserId() == expectedState.userId;
    }

    /**
     * Keeps the recorded issues and ids but clears every scope and bumps each generation, so
     * pending callbacks fail and a non-event observe cannot notify until scope is set again.
     */
    static synchronized void suspend(int account) {
        AccountState state = accounts.get(account);
        if (state != null) for (Observed assistant : state.assistants.values()) {
            assistant.generation++;
            assistant.background = false;
            assistant.foreground = false;
        }
        NotificationsController.getInstance(account).cancelAssistantNotifications(null);
    }

    private static final class Reading {
        final String key;
        final Object owner;

        Reading(String key, Object owner) {
            this.key = key;
            this.owner = owner;
        }
    }

    private static final class AccountState {
        final long userId;
        final HashMap<String, Observed> assistants = new HashMap<>();

        AccountState(long userId) {
            this.userId = userId;
        }
    }

    private static final class Observed {
        boolean enabled, foreground, background, initialized;
        String issue = "";
        /**
         * messageId -1 means no message id has been seen yet.
         */
        long openedAt, messageId = -1, generation;
    }
}

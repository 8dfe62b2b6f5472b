/*
 * Gates a forward to groups on a fresh server answer for each group plus local permission checks.
 * The constructor collects group ids from the chat-dialog targets, and start sends one
 * GatNativeChat request per group under a 15 second timeout. Each callback removes its group from
 * pending, and when pending empties, prepare re-reads every cached chat and checks each message
 * against its send rights before completion runs. Any failure, timeout or cancel sets finished,
 * after which callbacks and later calls do nothing. isCurrent drops results once the account, user
 * or selection has moved on.
 */
package org.telegram.ui;

import android.os.SystemClock;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AlertsCreator;

/**
 * Checks, for one forward operation, that every selected group still allows sending the given
 * messages. Stale callbacks are ignored once the selection, account or user changes.
 */
public final class GatForwardPermissions {
    /**
     * groups holds every target chat id; pending holds those still awaiting a server answer, so an
     * empty pending after start means each group answered yes.
     */
    private final HashSet<Long> groups = new HashSet<>(), pending = new HashSet<>();
    /**
     * Shared by the scheduled timer and the deadline checks; fail ignores it once finished is set.
     */
    private final Runnable timeout = () -> fail(StringDecoder._se_v1("").intern());
    private final BaseFragment owner;
    private final BooleanSupplier selectionStillCurrent;
    private final int account;
    private final long userId, deadline;
    private final ArrayList<MessageObject> messages;
    private final boolean hasCaption;
    private final Consumer<GatForwardPermissions> completion;
    /**
     * ready turns true only after every group has answered; finished is one-way and makes each
     * later step a no-op.
     */
    private boolean ready, finished;

    public GatForwardPermissions(BaseFragment owner, BooleanSupplier selectionStillCurrent, ArrayList<MessagesStorage.TopicKey> targets,
                                 ArrayList<MessageObject> messages, boolean hasCaption, Consumer<GatForwardPermissions> completion) {
        this.owner = owner; this.selectionStillCurrent = selectionStillCurrent; account = owner.getCurrentAccount();
        userId = UserConfig.getInstance(account).getClientUserId();
        // elapsedRealtime is monotonic, so changing the wall clock cannot stretch or cut the
        // window; the deadline starts here, before start posts its timer.
        deadline = SystemClock.elapsedRealtime() + 15000L;
        this.messages = new ArrayList<>(messages); this.hasCaption = hasCaption; this.completion = completion;
        // Only chat dialogs count; negating the dialog id gives the chat id, e.g. dialog -123
        // becomes group 123, and the set merges several topics of one group.
        for (MessagesStorage.TopicKey target : targets) if (DialogObject.isChatDialog(target.dialogId))
            groups.add(-target.dialogId);
        pending.addAll(groups);
    }

    GatForwardPermissions(DialogsActivity owner, BaseFragment sourceFragment, ArrayList<MessagesStorage.TopicKey> targets,
                          ArrayList<MessageObject> messages, boolean hasCaption, Consumer<GatForwardPermissions> completion) {
        this(owner, selectionGuard(owner, sourceFragment), targets, messages, hasCaption, completion);
    }

    /**
     * Snapshots both selection revisions now. The returned check fails if either revision later
     * changes, or if the source fragment is detached, finished, paused or on another account; for
     * a non-topics source the captured 0 is never compared.
     */
    private static BooleanSupplier selectionGuard(DialogsActivity owner, BaseFragment sourceFragment) {
        long dialogsRevision = owner.gatForwardSelectionRevision;
        final long topicsRevision = sourceFragment instanceof TopicsFragment
                ? ((TopicsFragment) sourceFragment).gatForwardSelectionRevision : 0L;
        return () -> sourceFragment.getParentActivity() != null && !sourceFragment.isFinished
                && !sourceFragment.isPaused() && sourceFragment.getCurrentAccount() == owner.getCurrentAccount()
                && owner.gatForwardSelectionRevision == dialogsRevision
                && (!(sourceFragment instanceof TopicsFragment) || ((TopicsFragment) sourceFragment)
                .gatForwardSelectionRevision == topicsRevision);
    }

    private void fail(String text) {
        // The finished test makes fail run at most once; cancel also removes the posted timer.
        if (finished) return; cancel();
        // The toast is skipped when the user has moved on, but the check still ends.
        if (isCurrent()) AlertsCreator.showSimpleToast(owner, text);
    }

    private boolean isCurrent() {
        // Compares the fragment's account, the globally selected account and the client user id
        // with the values captured at construction.
        return owner.getParentActivity() != null && !owner.isFinished && selectionStillCurrent.getAsBoolean()
                && owner.getCurrentAccount() == account && UserConfig.selectedAccount == account
                && UserConfig.getInstance(account).getClientUserId() == userId;
    }

    public void cancel() { finished = true; AndroidUtilities.cancelRunOnUIThread(timeout); }

    /** Finishes this check if all groups are verified and still allow sending. */
    public boolean consume() { if (!prepare()) return false; cancel(); return true; }

    public boolean isPending() {
        // Does not require ready: true while the check is unfinished, still current and inside the
        // deadline.
        return !finished && isCurrent() && SystemClock.elapsedRealtime() < deadline;
    }

    public boolean prepare() {
        // Before every group has answered, returns false without ending the check.
        if (finished || !ready) return false;
        if (!isCurrent()) { cancel(); return false; }
        // A call past the deadline ends the check through the timeout path even if the timer has
        // not fired yet.
        if (SystemClock.elapsedRealtime() >= deadline) { timeout.run(); return false; }
        for (final long groupId : groups) {
            TLRPC.Chat chat = MessagesController.getInstance(account).getChat(groupId);
            if (chat == null || chat.id != groupId || ChatObject.isNotInChat(chat)
                    || ChatObject.isKickedFromChat(chat)) {
                fail(StringDecoder._se_v1("").intern()); return false;
            }
            // Puts an empty rights object on the cached chat itself so the ChatObject checks below
            // have rights to read.
            if (chat.default_banned_rights == null) {
                chat.default_banned_rights = new TLRPC.TL_chatBannedRights();
                chat.flags |= 0x40000;
            }
            // A caption needs plain-text rights even when every message carries media.
            if (!ChatObject.canWriteToChat(chat) || !ChatObject.canSendMessages(chat)
                    || hasCaption && !ChatObject.canSendPlain(chat)) {
                fail(StringDecoder._se_v1("").intern()); return false;
            }
            for (MessageObject message : messages) {
                if (message.isMediaEmpty() && !ChatObject.canSendPlain(chat)) {
                    fail(StringDecoder._se_v1("").intern()); return false;
                }
                int type = SendMessagesHelper.canSendMessageToChat(chat, message);
                // A non-zero type names the blocked kind of content and goes to showSendMediaAlert
                // instead of a toast.
                if (type != 0) {
                    cancel();
                    AlertsCreator.showSendMediaAlert(type, owner, null);
                    return false;
                }
            }
        }
        return true;
    }

    public void start() {
        // With no chat targets no request is sent, so ready never turns true and only this timer
        // ends the check.
        AndroidUtilities.runOnUIThread(timeout, 15000L);
        for (final long groupId : groups) {
            if (finished) return;
            JSONObject body = new JSONObject();
            try {
                body.put(StringDecoder._se_v1("").intern(), groupId)
                        .put(StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern() + groupId);
            } catch (Exception e) {
                fail(StringDecoder._se_v1("").intern()); return;
            }
            GatNativeChat.request(owner, StringDecoder._se_v1("").intern(), body,
                    (success, code, response) -> {
                if (finished) return;
                if (!isCurrent()) { cancel(); return; }
                if (SystemClock.elapsedRealtime() >= deadline) { timeout.run(); return; }
                // remove returns false for a group no longer pending, so a repeated answer is
                // ignored.
                if (!pending.remove(groupId)) return;
                // canSend is null when the request failed or groupProfileCanSend returned null,
                // and false when sending is refused; each case shows its own message.
                Boolean canSend = success ? GatNativeChat.groupProfileCanSend(response, groupId) : null;
                if (!Boolean.TRUE.equals(canSend)) {
                    fail(canSend == null ? StringDecoder._se_v1("").intern()
                            : StringDecoder._se_v1("").intern());
                    return;
                }
                // Only the answer that empties pending sets ready; prepare re-checks local rights
                // before completion gets this object.
                if (pending.isEmpty()) { ready = true; if (prepare()) completion.accept(this); }
            });
        }
    }
}

/*
 * Caches member count, hidden flag, online count, stored member nicknames and an invite preview
 * for one group, per account and signed-in user, and serves each value only while it is under a
 * minute old. Entries sit in an access-ordered map keyed by account, user, chat kind and chat id,
 * and every lookup first drops entries whose user or chat kind no longer matches. Profile and
 * online reads are shared: callers join one in-flight read per entry, all listeners are completed
 * together on the UI thread, and cancelling the last listener cancels the request. Profile
 * responses pass through record, which checks the chat id, may mark the group departed, then
 * stores counts, nicknames and the preview.
 */
package org.telegram.ui;

import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;

import apkmanager.stringen.decode.H2725822d;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.URLSpanNoUnderlineBold;

/**
 * 群头部计数缓存。
 * 成员数、在线数与邀请预览均只接受与调用账号和群匹配、60 秒内的快照。
 */
public final class GatGroupHeaderCounts {

    /**
     * Age limit used by fresh. A value stored at elapsed time 10,000 ms is still served at 69,999
     * ms and is stale from 70,000 ms.
     */
    private static final long MAX_AGE_MS = 60_000L;
    /**
     * Soft cap applied by trim. Entries with a running read are never evicted, so the map can hold
     * more than 100 while reads are pending.
     */
    private static final int MAX_ENTRIES = 100;
    /**
     * Returned when nothing was started, so callers can always run the cancel handle without a
     * null check.
     */
    private static final Runnable NO_CANCEL = () -> {};

    static final String INVITE_PREVIEW_PENDING = "";

    /**
     * Immutable view returned by peek: -1 marks an unknown count, 0 an unknown virtual count and
     * null an unknown hidden flag.
     */
    public static final class Snapshot {
        public final int memberCount;
        public final int virtualMemberCount;
        public final Boolean hidden;
        public final int onlineCount;

        private Snapshot(int memberCount, int virtualMemberCount, Boolean hidden, int onlineCount) {
            this.memberCount = memberCount;
            this.virtualMemberCount = virtualMemberCount;
            this.hidden = hidden;
            this.onlineCount = onlineCount;
        }
    }

    /**
     * The true flag selects access order, so each get made by entry moves that entry to the tail
     * and trim evicts the least recently looked-up entries first.
     */
    private static final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Never creates an entry. Profile fields and the online count expire separately, so a stale
     * profile with a fresh online read gives memberCount -1 with a real onlineCount.
     */
    public static Snapshot peek(int account, long chatId) {
        Entry entry = entry(account, chatId, false);
        if (entry == null || entry.departed) {
            return new Snapshot(-1, 0, null, -1);
        }
        boolean profileFresh = fresh(entry.profileTime);
        return new Snapshot(
            profileFresh ? entry.memberCount : -1,
            profileFresh ? entry.virtualMemberCount : 0,
            profileFresh ? entry.hidden : null,
            fresh(entry.onlineTime) ? entry.onlineCount : -1
        );
    }

    // Starts the profile and online reads unless fresh data is already cached.
    public static Runnable preload(int account, long chatId) {
        Entry entry = entry(account, chatId, false);
        Runnable cancelProfile;
        // A fresh profile whose hidden flag is still null is fetched again, so a snapshot without
        // that flag does not stop a reload.
        if (entry == null || entry.departed || entry.hidden == null || !fresh(entry.profileTime)) {
            // The no-op callbacks mean results only land in the cache, through record and
            // finishOnline, for a later peek.
            cancelProfile = requestProfile(account, chatId, (ok, message, data) -> {});
        } else {
            cancelProfile = NO_CANCEL;
        }
        Runnable cancelOnline;
        if (entry == null || entry.departed || !fresh(entry.onlineTime)) {
            cancelOnline = requestOnlineCount(account, chatId, count -> {});
        } else {
            cancelOnline = NO_CANCEL;
        }
        return () -> {
            cancelProfile.run();
            cancelOnline.run();
        };
    }

    /**
     * Creates the entry if the chat is known, so data fetched elsewhere can seed the cache.
     * Nothing is stored when entry returns null.
     */
    public static void recordProfile(int account, long chatId, JSONObject data) {
        Entry entry = entry(account, chatId, true);
        if (entry != null) {
            record(entry, data);
            trim();
        }
    }

    /**
     * Creates the entry as a side effect and trims. The nicknames come from main settings under
     * nicknameKey, and any malformed stored text yields null instead of an exception.
     */
    public static HashMap<Long, String> peekMemberNicknames(int account, long chatId) {
        Entry entry = entry(account, chatId, true);
        trim();
        if (entry == null || entry.departed) {
            return null;
        }
        String key = nicknameKey(entry);
        String raw = MessagesController.getMainSettings(account).getString(key, null);
        if (raw == null) {
            return null;
        }
        try {
            return memberNicknames(new JSONObject(raw));
        } catch (Exception ignored) {
            return null;
        }
    }

    static String peekInvitePreview(int account, long chatId, int messageId) {
        Entry entry = entry(account, chatId, false);
        MessageObject invite = entry == null ? null : topInviteMessage(entry);
        // The preview is served only while the dialog's current top message is still the same
        // add-user message it was built from and it is under 60 seconds old.
        return entry == null || entry.departed || invite == null || invite.getId() != messageId ||
            messageId != entry.inviteMessageId || !fresh(entry.inviteTime) ? null : entry.invitePreview;
    }

    /**
     * When the chat is unknown or no user is signed in, the callback runs synchronously with
     * failure and null data. Otherwise the listener joins the running read or starts a new one.
     */
    public static Runnable requestProfile(int account, long chatId, GatProtocolRepository.BizRawCallback callback) {
        Entry entry = entry(account, chatId, true);
        if (entry == null) {
            callback.onResult(false, H2725822d._se_v1("").intern(), null);
            return NO_CANCEL;
        }
        ProfileListener listener = new ProfileListener(callback);
        ProfileRead read = entry.profile;
        if (read == null) {
            read = new ProfileRead();
            read.startedAtMs = SystemClock.elapsedRealtime();
            // The revision lets finishProfile spot a record made after this read began. For
            // example, a read starts at revision 3, recordProfile raises it to 4, and the read's
            // data is then discarded.
            read.revision = entry.profileRevision;
            entry.profile = read;
            // The listener is added before startProfile, which can finish the read synchronously
            // when building the parameters fails; added later, it would miss that result.
            read.listeners.add(listener);
            startProfile(entry, read);
        } else {
            read.listeners.add(listener);
        }
        trim();
        ProfileRead token = read;
        // The handle runs on the main thread. It clears the callback so a finishing read skips
        // this listener, and only the last listener leaving cancels the network request.
        return () -> onMain(() -> {
            listener.callback = null;
            token.listeners.remove(listener);
            if (entry.profile == token && token.listeners.isEmpty()) cancelProfile(entry);
        });
    }

    // Reschedules the running profile read to time out 8 seconds after it started.
    public static Runnable requestProfileForNicknames(int account, long chatId, GatProtocolRepository.BizRawCallback callback) {
        Runnable cancel = requestProfile(account, chatId, callback);
        Entry entry = entry(account, chatId, false);
        ProfileRead read = entry == null ? null : entry.profile;
        // The new deadline applies to the whole shared read, so every listener of it is affected.
        // Started 3,000 ms ago, the timeout is reposted after 5,000 ms; already past 8 s, it runs
        // after 1 ms.
        if (read != null && read.timeout != null) {
            AndroidUtilities.cancelRunOnUIThread(read.timeout);
            long elapsed = SystemClock.elapsedRealtime() - read.startedAtMs;
            AndroidUtilities.runOnUIThread(read.timeout, Math.max(1L, 8000L - elapsed));
        }
        return cancel;
    }

    public static Runnable requestOnlineCount(int account, long chatId, Utilities.Callback<Integer> callback) {
        Entry entry = entry(account, chatId, true);
        TLRPC.InputPeer peer = entry == null ? null : MessagesController.getInstance(account).getInputPeer(-chatId);
        // Fails synchronously with -1 when the peer is missing or empty, or when a channel lacks a
        // channel peer with a nonzero access hash.
        if (entry == null || peer == null || peer instanceof TLRPC.TL_inputPeerEmpty ||
            entry.channel && (!(peer instanceof TLRPC.TL_inputPeerChannel) || peer.access_hash == 0)) {
            trim();
            callback.run(-1);
            return NO_CANCEL;
        }
        OnlineListener listener = new OnlineListener(callback);
        OnlineRead read = entry.online;
        if (read == null) {
            read = new OnlineRead();
            entry.online = read;
            read.listeners.add(listener);
            startOnline(entry, read, peer);
        } else read.listeners.add(listener);
        trim();
        OnlineRead token = read;
        // Same cancel rules as the profile handle: the callback is cleared first, and the request
        // is cancelled only when no listener is left.
        return () -> onMain(() -> {
            listener.callback = null;
            token.listeners.remove(listener);
            if (entry.online == token && token.listeners.isEmpty()) cancelOnline(entry);
        });
    }

    /**
     * Every lookup first sweeps the whole map and cancels the reads of entries that fail current.
     * It returns null for no signed-in user, a non-positive chat id or an unloaded chat, even when
     * create is set.
     */
    private static Entry entry(int account, long chatId, boolean create) {
        Iterator<Entry> iterator = entries.values().iterator();
        while (iterator.hasNext()) {
            Entry item = iterator.next();
            if (!current(item)) {
                cancelReads(item);
                iterator.remove();
            }
        }
        long me = UserConfig.getInstance(account).getClientUserId();
        TLRPC.Chat chat = MessagesController.getInstance(account).getChat(chatId);
        if (me <= 0 || chatId <= 0 || chat == null) return null;
        boolean channel = ChatObject.isChannel(chat);
        String separator = H2725822d._se_v1("").intern();
        // Including account, user id and chat kind in the key gives the same chat id a separate
        // entry under another account or user.
        String key = account + separator + me + separator
            + (channel ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern()) + chatId;
        Entry found = entries.get(key);
        if (found == null && create) entries.put(key, found = new Entry(key, account, me, chatId, channel));
        return found;
    }

    private static void startProfile(Entry entry, ProfileRead read) {
        // The request carries the chat id twice, once with this prefix and once as a number, and
        // goes out as UTF-8 bytes of raw biz data.
        String idPrefix = H2725822d._se_v1("").intern();
        JSONObject params = new JSONObject();
        try {
            params.put(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            params.put(H2725822d._se_v1("").intern(), idPrefix + entry.chatId);
            params.put(H2725822d._se_v1("").intern(), entry.chatId);
        } catch (Exception ignored) {
            finishProfile(entry, read, null, H2725822d._se_v1("").intern());
            return;
        }
        TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
        request.biz_data = new TLRPC.TL_bizDataRaw();
        request.biz_data.data = params.toString().getBytes(StandardCharsets.UTF_8);
        read.timeout = () -> {
            // A timeout that fires after the read finished or was cancelled is ignored, because
            // entry.profile no longer points at this read.
            if (entry.profile != read) return;
            // The -1000 code reaches listeners in the error object built by finishProfile.
            read.errorCode = -1000;
            ConnectionsManager.getInstance(entry.account).cancelRequest(read.requestId, true);
            finishProfile(entry, read, null, H2725822d._se_v1("").intern());
        };
        AndroidUtilities.runOnUIThread(read.timeout, 30_000L);
        read.requestId = ConnectionsManager.getInstance(entry.account).sendRequest(request, (response, error) -> {
            String text = error == null ? H2725822d._se_v1("").intern() : error.text;
            JSONObject data = null;
            if (error == null && response instanceof TLRPC.TL_bizDataRaw) {
                // A body that is not valid JSON leaves data null with error code 0, so listeners
                // get the plain error text and no error object.
                try { data = new JSONObject(new String(((TLRPC.TL_bizDataRaw) response).data, StandardCharsets.UTF_8)); }
                catch (Exception ignored) {}
            }
            int errorCode = error == null ? 0 : error.code;
            JSONObject parsed = data;
            // Results are handed to the UI thread, where finishProfile compares entry.profile with
            // this read.
            AndroidUtilities.runOnUIThread(() -> {
                read.errorCode = errorCode;
                finishProfile(entry, read, parsed, text);
            });
        }, 2);
    }

    private static void startOnline(Entry entry, OnlineRead read, TLRPC.InputPeer peer) {
        TLRPC.TL_messages_getOnlines request = new TLRPC.TL_messages_getOnlines();
        request.peer = peer;
        // After 15 seconds the request is cancelled and listeners receive -1.
        read.timeout = () -> {
            if (entry.online != read) return;
            ConnectionsManager.getInstance(entry.account).cancelRequest(read.requestId, true);
            finishOnline(entry, read, -1);
        };
        AndroidUtilities.runOnUIThread(read.timeout, 15_000L);
        read.requestId = ConnectionsManager.getInstance(entry.account).sendRequest(request, (response, error) -> {
            // Any negative count from the server is clamped to -1, the same value used for
            // failure.
            int count = error == null && response instanceof TLRPC.TL_chatOnlines ?
                Math.max(-1, ((TLRPC.TL_chatOnlines) response).onlines) : -1;
            AndroidUtilities.runOnUIThread(() -> finishOnline(entry, read, count));
        });
    }

    private static void finishProfile(Entry entry, ProfileRead read, JSONObject data, String errorText) {
        // Ignores reads that were replaced or cancelled. If the user or chat kind changed, the
        // entry is dropped and listeners are not called.
        if (entry.profile != read) return;
        if (!current(entry)) {
            cancelReads(entry);
            entries.remove(entry.key);
            return;
        }
        // Cleared before the callbacks run, so a callback that calls requestProfile again starts a
        // new read instead of joining the finished one.
        entry.profile = null;
        AndroidUtilities.cancelRunOnUIThread(read.timeout);
        // A read that started before a newer record was stored reports no data.
        boolean currentRead = read.revision == entry.profileRevision;
        if (!currentRead) {
            data = null;
            errorText = H2725822d._se_v1("").intern();
        }
        if (data != null) record(entry, data);
        // Without data, listeners receive the error code instead.
        JSONObject listenerData = data;
        // Example: a timed-out read has errorCode -1000, so listeners receive an object whose one
        // field holds -1000.
        if (listenerData == null && read.errorCode != 0) {
            listenerData = new JSONObject();
            try { listenerData.put(H2725822d._se_v1("").intern(), read.errorCode); } catch (Exception ignored) {}
        }
        // Iterates over a copy, since a callback may cancel its handle and remove its listener
        // from the list.
        for (ProfileListener item : new ArrayList<>(read.listeners)) {
            GatProtocolRepository.BizRawCallback callback = item.callback;
            item.callback = null;
            // Success needs both parsed data and a true flag in it. The message comes from the
            // data when present, otherwise from errorText.
            if (callback != null && current(entry)) callback.onResult(data != null && data.optBoolean(H2725822d._se_v1("").intern()),
                data == null ? errorText : data.optString(H2725822d._se_v1("").intern(), ""), listenerData);
        }
        read.listeners.clear();
        trim();
    }

    private static void finishOnline(Entry entry, OnlineRead read, int count) {
        if (entry.online != read) return;
        if (!current(entry)) {
            cancelReads(entry);
            entries.remove(entry.key);
            return;
        }
        entry.online = null;
        AndroidUtilities.cancelRunOnUIThread(read.timeout);
        // Failure or a departed group resets onlineTime to -1, so peek returns -1 and preload
        // fetches again.
        if (count < 0 || entry.departed) {
            entry.onlineCount = -1;
            entry.onlineTime = -1;
        } else {
            entry.onlineCount = count;
            entry.onlineTime = SystemClock.elapsedRealtime();
        }
        for (OnlineListener item : new ArrayList<>(read.listeners)) {
            Utilities.Callback<Integer> callback = item.callback;
            item.callback = null;
            // A departed group always reports -1.
            if (callback != null && current(entry)) callback.run(entry.departed ? -1 : count);
        }
        read.listeners.clear();
        trim();
    }

    /**
     * Accepts only data with a true flag and a group object, and it requires a chat id in the
     * group or at the top level.
     */
    private static void record(Entry entry, JSONObject data) {
        if (data == null || !Boolean.TRUE.equals(data.opt(H2725822d._se_v1("").intern()))) return;
        JSONObject group = data.optJSONObject(H2725822d._se_v1("").intern());
        if (group == null) return;
        String chatIdKey = H2725822d._se_v1("").intern();
        if (!group.has(chatIdKey) && !data.has(chatIdKey)) return;
        for (JSONObject source : new JSONObject[]{group, data}) {
            Object sourceChatId = source.opt(chatIdKey);
            // Each chat id given must match. matchesId accepts Integer, Long or numeric strings,
            // so 42 and "42" match chat 42, while a Double such as 42.0 fails.
            if (sourceChatId != null && !matchesId(sourceChatId, entry.chatId)) return;
            Object sourceChat = source.opt(H2725822d._se_v1("").intern());
            if (sourceChat != null && !(H2725822d._se_v1("").intern() + entry.chatId).equals(sourceChat)) return;
        }

        // The revision rises before the departure check, so even a departure makes earlier
        // in-flight profile reads discard their data.
        entry.profileRevision++;

        JSONObject member = data.optJSONObject(H2725822d._se_v1("").intern());
        JSONObject payload = data.optJSONObject(H2725822d._se_v1("").intern());
        JSONObject[] tombstoneSources = {group, member, payload};
        boolean tombstone = false;
        boolean revive = false;
        String flagKey = H2725822d._se_v1("").intern();
        for (JSONObject source : tombstoneSources) {
            if (source == null) continue;
            Object state = source.opt(H2725822d._se_v1("").intern());
            if (state instanceof String) {
                // State strings are trimmed and lowercased with the US locale, so spacing and case
                // in the value do not matter.
                String value = ((String) state).trim().toLowerCase(Locale.US);
                revive |= H2725822d._se_v1("").intern().equals(value);
                tombstone |= H2725822d._se_v1("").intern().equals(value) || H2725822d._se_v1("").intern().equals(value) ||
                    flagKey.equals(value) || H2725822d._se_v1("").intern().equals(value) ||
                    H2725822d._se_v1("").intern().equals(value) || H2725822d._se_v1("").intern().equals(value);
            }
            // Boolean fields can signal departure as well.
            tombstone |= Boolean.TRUE.equals(source.opt(flagKey)) || Boolean.FALSE.equals(source.opt(H2725822d._se_v1("").intern()));
        }
        // Departure wins when a source carries both a departure value and the revive value.
        if (tombstone) {
            entry.departed = true;
            // Departure also drops the stored nicknames and the invite preview.
            MessagesController.getMainSettings(entry.account).edit().remove(nicknameKey(entry)).apply();
            clearInvitePreview(entry);
            entry.onlineCount = -1;
            entry.memberCount = -1;
            entry.virtualMemberCount = 0;
            entry.hidden = null;
            entry.onlineTime = -1;
            entry.profileTime = -1;
            return;
        }
        // A departed entry is only revived by the matching state value.
        if (entry.departed && !revive) return;

        String hiddenKey = H2725822d._se_v1("").intern();
        // Precedence for hidden: the member value overrides the group value, the second member key
        // overrides both, and the inverse key overrides all. For example, an inverse of true gives
        // hidden false, and an unreadable inverse gives null.
        Boolean memberHidden = explicitBoolean(member, hiddenKey, explicitBoolean(group, hiddenKey, null));
        Boolean hidden = explicitBoolean(member, H2725822d._se_v1("").intern(), memberHidden);
        String inverseKey = H2725822d._se_v1("").intern();
        if (member != null && member.has(inverseKey)) {
            Boolean inverse = explicitBoolean(member, inverseKey, null);
            hidden = inverse == null ? null : !inverse;
        }
        long rawMemberCount = group.optLong(H2725822d._se_v1("").intern(), -1L);
        entry.departed = false;
        // A non-positive count, or one above Integer.MAX_VALUE, is stored as -1.
        entry.memberCount = rawMemberCount <= 0 || rawMemberCount > Integer.MAX_VALUE ? -1 : (int) rawMemberCount;
        entry.virtualMemberCount = member == null ? 0 :
            (int) Math.max(0L, Math.min(200_000L, member.optLong(H2725822d._se_v1("").intern(), 0L)));
        entry.hidden = hidden;
        entry.profileTime = SystemClock.elapsedRealtime();

        JSONObject nicknames = data.optJSONObject(H2725822d._se_v1("").intern());
        // The map is saved only when every pair is valid. An empty object is saved as an empty
        // map, and a missing one keeps the old saved value.
        if (memberNicknames(nicknames) != null) {
            MessagesController.getMainSettings(entry.account).edit().putString(
                nicknameKey(entry), nicknames.toString()).apply();
        }
        recordInvitePreview(entry, data);
    }

    private static void recordInvitePreview(Entry entry, JSONObject data) {
        JSONObject messages = data.optJSONObject(H2725822d._se_v1("").intern());
        // When the messages object is absent the old preview is kept. When it is present the old
        // preview is cleared, and an empty object leaves nothing.
        if (messages == null) return;
        clearInvitePreview(entry);
        MessageObject invite = topInviteMessage(entry);
        if (messages.length() == 0 || invite == null) return;
        String preview = formatInvitePreview(invite, messages);
        if (preview == null) return;
        entry.inviteMessageId = invite.getId();
        entry.invitePreview = preview;
        entry.inviteTime = SystemClock.elapsedRealtime();
    }

    private static MessageObject topInviteMessage(Entry entry) {
        MessagesController controller = MessagesController.getInstance(entry.account);
        TLRPC.Dialog dialog = controller.dialogs_dict.get(-entry.chatId);
        ArrayList<MessageObject> global = controller.dialogMessage.get(-entry.chatId);
        MessageObject top = global == null || global.isEmpty() ? null : global.get(0);
        // Takes the first cached message for the dialog and accepts it only if it belongs to this
        // account, equals the dialog's top message, has peer ids that fit the chat kind, and is an
        // add-user action.
        if (dialog == null || top == null || top.currentAccount != entry.account || top.getId() <= 0 ||
            dialog.top_message != top.getId() || top.getDialogId() != -entry.chatId ||
            top.messageOwner == null || top.messageOwner.peer_id == null ||
            (entry.channel ? (top.messageOwner.peer_id.channel_id != entry.chatId || top.messageOwner.peer_id.chat_id != 0) :
                (top.messageOwner.peer_id.chat_id != entry.chatId || top.messageOwner.peer_id.channel_id != 0)) ||
            !(top.messageOwner.action instanceof TLRPC.TL_messageActionChatAddUser)) return null;
        return top;
    }

    // Replaces the user links of an add-user message with the names given in the map.
    static String formatInvitePreview(MessageObject message, JSONObject messages) {
        if (message == null || message.messageOwner == null || !(message.messageOwner.action instanceof TLRPC.TL_messageActionChatAddUser) ||
            !(message.messageText instanceof Spanned) || messages == null) return null;
        Spanned text = (Spanned) message.messageText;
        URLSpanNoUnderlineBold[] spans = text.getSpans(0, text.length(), URLSpanNoUnderlineBold.class);
        // Spans are sorted by start, descending, so each replacement leaves the offsets of the
        // spans not yet processed unchanged.
        Arrays.sort(spans, (a, b) -> Integer.compare(text.getSpanStart(b), text.getSpanStart(a)));
        StringBuilder result = new StringBuilder(text.toString());
        // changed holds the lowest start replaced so far. A span ending past it overlaps a
        // replaced span and aborts the preview.
        int changed = text.length();
        boolean any = false;
        for (URLSpanNoUnderlineBold span : spans) {
            long userId;
            try { userId = Long.parseLong(span.getURL()); }
            catch (NumberFormatException e) { continue; }
            // URLs that are not positive numbers are skipped without failing. An id outside the
            // allowed users, or one with no name, makes the whole preview null.
            if (userId <= 0) continue;
            TLRPC.MessageAction action = message.messageOwner.action;
            // Only the sender and the users named by the action may be substituted.
            if (userId != message.getFromChatId() && userId != action.user_id && !action.users.contains(userId)) return null;
            Object value = messages.opt(String.valueOf(userId));
            if (!(value instanceof String)) return null;
            String name = ((String) value).trim();
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            if (name.isEmpty() || start < 0 || end <= start || end > changed) return null;
            // Line breaks are replaced with spaces so the preview stays on one line.
            result.replace(start, end, name.replace('\n', ' ').replace('\r', ' '));
            changed = start;
            any = true;
        }
        return any ? result.toString() : null;
    }

    /**
     * Returns an empty map for an empty object and null for null input. Ids must be in canonical
     * decimal form, so "007" parses to 7 but is rejected because "7" differs from it.
     */
    static HashMap<Long, String> memberNicknames(JSONObject data) {
        if (data == null) return null;
        HashMap<Long, String> parsed = new HashMap<>();
        for (Iterator<String> iterator = data.keys(); iterator.hasNext(); ) {
            String rawId = iterator.next();
            Object rawName = data.opt(rawId);
            try {
                long userId = Long.parseLong(rawId);
                if (userId <= 0 || !String.valueOf(userId).equals(rawId) || !(rawName instanceof String)) return null;
                String name = ((String) rawName).trim();
                if (name.isEmpty()) return null;
                parsed.put(userId, name);
            } catch (NumberFormatException e) {
                // One invalid entry invalidates the whole map.
                return null;
            }
        }
        return parsed;
    }

    /**
     * An absent key gives the fallback, while a present but unreadable value gives null. Numbers
     * map by nonzero, so 2 is true and 0 is false.
     */
    private static Boolean explicitBoolean(JSONObject source, String key, Boolean fallback) {
        if (source == null || !source.has(key)) return fallback;
        Object value = source.opt(key);
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        if (value instanceof String) {
            if (H2725822d._se_v1("").intern().equals(value) || H2725822d._se_v1("").intern().equalsIgnoreCase((String) value)) return true;
            if (H2725822d._se_v1("").intern().equals(value) || H2725822d._se_v1("").intern().equalsIgnoreCase((String) value)) return false;
        }
        return null;
    }

    private static boolean matchesId(Object value, long chatId) {
        // Any other value type, such as a Double, never matches.
        if (!(value instanceof Integer) && !(value instanceof Long) && !(value instanceof String)) return false;
        try { return Long.parseLong(value.toString()) == chatId; }
        catch (NumberFormatException ignored) { return false; }
    }

    private static boolean fresh(long ms) {
        long age = SystemClock.elapsedRealtime() - ms;
        // -1 marks never stored, so it is never fresh.
        return ms >= 0 && age >= 0 && age < MAX_AGE_MS;
    }

    /**
     * An entry stays valid only while the same user is signed in and the chat is loaded with the
     * same channel status.
     */
    private static boolean current(Entry entry) {
        TLRPC.Chat chat = MessagesController.getInstance(entry.account).getChat(entry.chatId);
        return entry.userId == UserConfig.getInstance(entry.account).getClientUserId() &&
            chat != null && ChatObject.isChannel(chat) == entry.channel;
    }

    /**
     * The key holds user id, chat kind and chat id. The account is covered because the settings
     * are read per account.
     */
    private static String nicknameKey(Entry entry) {
        return H2725822d._se_v1("").intern() + entry.userId + H2725822d._se_v1("").intern() +
            (entry.channel ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern()) + entry.chatId;
    }

    private static void cancelReads(Entry entry) {
        cancelProfile(entry);
        cancelOnline(entry);
    }

    private static void clearInvitePreview(Entry entry) {
        entry.inviteMessageId = 0;
        entry.invitePreview = null;
        entry.inviteTime = -1L;
    }

    private static void cancelProfile(Entry entry) {
        ProfileRead read = entry.profile;
        if (read == null) return;
        entry.profile = null;
        AndroidUtilities.cancelRunOnUIThread(read.timeout);
        // requestId is checked against 0, which holds until sendRequest has returned an id. A
        // completion already posted does nothing, because entry.profile no longer points at this
        // read.
        if (read.requestId != 0) ConnectionsManager.getInstance(entry.account).cancelRequest(read.requestId, true);
        for (ProfileListener item : read.listeners) item.callback = null;
        read.listeners.clear();
    }

    private static void cancelOnline(Entry entry) {
        OnlineRead read = entry.online;
        if (read == null) return;
        entry.online = null;
        AndroidUtilities.cancelRunOnUIThread(read.timeout);
        if (read.requestId != 0) ConnectionsManager.getInstance(entry.account).cancelRequest(read.requestId, true);
        for (OnlineListener item : read.listeners) item.callback = null;
        read.listeners.clear();
    }

    /**
     * Walks from the least recently accessed entry and stops once the map is back at the cap.
     */
    private static void trim() {
        Iterator<Entry> iterator = entries.values().iterator();
        while (entries.size() > MAX_ENTRIES && iterator.hasNext()) {
            Entry item = iterator.next();
            if (item.profile == null && item.online == null) iterator.remove();
        }
    }

    private static void onMain(Runnable action) {
        // Runs inline on the main thread; from any other thread the action is posted, so
        // cancellation happens later there.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else AndroidUtilities.runOnUIThread(action);
    }

    /**
     * Fields are written by record and the finish methods. A time of -1 means never stored and -1
     * counts mean unknown.
     */
    private static final class Entry {
        final String key;
        final int account;
        final long userId;
        final long chatId;
        final boolean channel;
        int memberCount = -1;
        int virtualMemberCount;
        Boolean hidden;
        boolean departed;
        int onlineCount = -1;
        int inviteMessageId;
        String invitePreview;
        ProfileRead profile;
        OnlineRead online;
        /**
         * Incremented by each record that passes the id checks. Reads compare it with the value
         * they started with.
         */
        long profileRevision;
        long inviteTime = -1;
        long profileTime = -1;
        long onlineTime = -1;

        Entry(String key, int account, long userId, long chatId, boolean channel) {
            this.key = key;
            this.account = account;
            this.userId = userId;
            this.chatId = chatId;
            this.channel = channel;
        }
    }

    /**
     * A profile read shared by every listener that joined it. errorCode is set before
     * finishProfile runs, and startedAtMs is used when the timeout is moved.
     */
    private static final class ProfileRead {
        final ArrayList<ProfileListener> listeners = new ArrayList<>();
        Runnable timeout;
        int requestId;
        int errorCode;
        long startedAtMs;
        long revision;
    }

    private static final class OnlineRead {
        final ArrayList<OnlineListener> listeners = new ArrayList<>();
        Runnable timeout;
        int requestId;
    }

    /**
     * The callback is set to null once it has been delivered or cancelled, so it runs at most
     * once.
     */
    private static final class ProfileListener {
        GatProtocolRepository.BizRawCallback callback;
        ProfileListener(GatProtocolRepository.BizRawCallback callback) { this.callback = callback; }
    }

    private static final class OnlineListener {
        Utilities.Callback<Integer> callback;
        OnlineListener(Utilities.Callback<Integer> callback) { this.callback = callback; }
    }
}

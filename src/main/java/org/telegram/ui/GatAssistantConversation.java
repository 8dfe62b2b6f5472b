/*
 * Shows one assistant's message history as a vertically scrolling list of cards and keeps it in
 * step with a remote repository. Paged history is fetched newest first, live updates arrive
 * through NotificationCenter and loadNew, and every change goes through render, which rebuilds the
 * content column and then restores the reader's position. Messages are plain JSONObjects held in
 * messages, with their ids mirrored in ids, and they are dropped once older than a retention the
 * server supplies. Around the list sit an outgoing send queue, an automatic-mode poller, a gallery
 * panel, a long-press media menu, and a multi-select mode that exports cards to image files and
 * forwards them through a chat chooser. Asynchronous callbacks compare generation counters and
 * isCurrentConversation before touching state, so results that arrive after a reload, an account
 * switch or destroy are discarded.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.GatChatMessageScrollView;

/**
 * Registered with NotificationCenter between attach and detach, and only when the assistant key
 * differs from one fixed value; didReceivedNotification is its single delegate method.
 */
final class GatAssistantConversation extends GatChatMessageScrollView
        implements NotificationCenter.NotificationCenterDelegate {
    private final GatProtocolRepository repository;
    /**
     * Both account and userId are frozen at construction. isCurrentConversation compares them with
     * the live UserConfig, so a conversation built for one account or user stops reacting once
     * another becomes active.
     */
    private final int account = UserConfig.selectedAccount;
    private final long userId = UserConfig.getInstance(account).getClientUserId();
    private final String assistantKey;
    private BaseFragment hostFragment;
    /**
     * Screen width in dp divided by a 375 dp design width. Sizes routed through dp and label are
     * multiplied by it, so on a 411 dp wide screen a 172.67 dp card becomes about 189 dp.
     */
    private final float layoutScale;
    private boolean destroyed;
    private boolean resumed;
    private boolean reconnectNeeded;
    /**
     * Weak references let historyCleared reach live conversations without keeping destroyed views
     * in memory; dead and destroyed entries are pruned there and in destroy.
     */
    private static final ArrayList<WeakReference<GatAssistantConversation>> conversations = new ArrayList<>();
    /**
     * Bumped by each render. The scroll restore posted by a render runs only while this still
     * equals the value it captured, so a later render supersedes an earlier one.
     */
    private int renderGeneration;
    /**
     * Incremented by onScrollChanged for scrolls not caused by restoring; a pending render restore
     * is abandoned when the user has scrolled since it was scheduled.
     */
    private int userScrollGeneration;
    /**
     * True while code moves the scroll position itself, so onScrollChanged neither clears the
     * reading anchor nor counts the move as a user scroll or starts an older load.
     */
    private boolean restoringScroll;
    private final LinearLayout content;
    /**
     * Reschedules itself through scheduleExpiration, which cancels before posting, so at most one
     * copy of this runnable waits on the UI thread.
     */
    private final Runnable expirationCheck = new Runnable() {
        @Override public void run() {
            if (!isCurrentConversation()) return;
            if (expireMessages()) render(false);
            scheduleExpiration();
        }
    };
    /**
     * Kept in step with ids. Additions go through ids.add, so a message id appears once, and
     * expiry, deletion and draw-progress pruning remove it from both collections.
     */
    private final ArrayList<JSONObject> messages = new ArrayList<>();
    private final HashSet<Long> ids = new HashSet<>();
    private boolean loading;
    private boolean loadingOlder;
    /**
     * Set when loadNew is asked for while another load is running; refreshMessagesAfterLoad
     * consumes it once loading has cleared, so the update is not lost.
     */
    private boolean refreshAfterLoad;
    private long retentionSeconds;
    /**
     * Server clock minus local clock in milliseconds; expiry compares message times against
     * System.currentTimeMillis() plus this value.
     */
    private long serverTimeOffset;
    /**
     * Highest cursor value seen in messages fetched at the newest end, passed to
     * getNewAssistantMessages so that only later messages are requested.
     */
    private long syncCursor;
    /**
     * Bumped by reload, a confirmed delete and a reconnect. Page and new-message callbacks that
     * captured an older value return without touching state.
     */
    private int historyGeneration;
    private TextView olderMessagesStatus;
    /**
     * Non-empty after an older-page failure. While it is set, scroll-driven and viewport-driven
     * older loads are suppressed until the user taps the status row.
     */
    private String olderLoadError = "";

    /**
     * Offset for the next older page. An empty string means no older page is known, which makes
     * load(true) return at once.
     */
    private String nextOffset = "";
    private String autoError = "";
    private String gameFilter = "";
    private String name;
    private String badgeText = StringDecoder._se_v1("").intern();
    private boolean favoritesOnly;
    private FrameLayout mediaOverlay;
    /**
     * Cap checked when adding in toggleMessageSelection; the message that starts selection counts
     * towards it.
     */
    private static final int SELECTION_LIMIT = 100;
    private boolean selectingMessages;
    private FrameLayout selectionBar;
    private TextView selectionCount;
    private TextView selectionForward;
    private final HashSet<Long> selectedMessageIds = new HashSet<>();
    /**
     * JSON text of each selected message, captured when it was selected. render and
     * selectionStillCurrent drop or reject a selection whose message has changed since.
     */
    private final HashMap<Long, String> selectedMessageContent = new HashMap<>();
    /**
     * Card view per message id for rows in the main content, cleared and refilled on every render.
     * forwardSelectedMessages exports these views, so a selected message without a card cannot be
     * forwarded.
     */
    private final HashMap<Long, View> messageCards = new HashMap<>();
    private final Runnable fillHistoryViewport = this::loadHistoryForViewport;
    /**
     * Shared guard for prepareMedia, deleteMedia and sendFavorite: while one of them has work in
     * flight, the others return or cancel.
     */
    private boolean mediaActionBusy;
    private Runnable selectionStarted;
    private int selectionGeneration;
    private boolean preparingSelection;
    private int appliedMessageFontSize;
    /**
     * readSaving allows one markAssistantRead request at a time; readMaxId is the value the server
     * confirmed, and visibleMaxId is the largest row id seen on screen.
     */
    private boolean readSaving;
    private long readMaxId;
    private long visibleMaxId;
    /**
     * Outgoing messages wait here. submitPending starts the current one, and its callback
     * completes it before the next one is started.
     */
    private final GatAssistantSendQueue<JSONObject> pending = new GatAssistantSendQueue<>();
    private String pendingError = "";
    /**
     * Tracks automatic mode per game; pollAutomatic asks it for the next request and reports each
     * result back to it.
     */
    private final GatAssistantAutoState autoState = new GatAssistantAutoState();
    private final Runnable autoPoll = this::pollAutomatic;
    private Runnable autoStateChanged;
    private boolean galleryLoading;
    /**
     * Null while the gallery is closed. A non-null array, even an empty one, means the gallery is
     * open, which pauses read marking and scroll-driven loads.
     */
    private JSONArray galleryItems;
    /**
     * Last item list fetched from the server. It is shown at once when the gallery reopens and is
     * cleared after a favorite toggle, so the next open fetches again.
     */
    private JSONArray galleryCache;
    private String galleryError = "";
    private int galleryGeneration;
    private String galleryQuery = "";
    private boolean gallerySearchFocused;
    private Runnable galleryStateListener;
    /**
     * Id tag of the first row that reaches below the scroll top; readingAnchorOffset holds that
     * row's top edge relative to scrollY. Zero means there is no anchor, and the view keeps its
     * raw scroll position.
     */
    private long readingAnchorId;
    private int readingAnchorOffset;
    private EditText gallerySearch;
    private LinearLayout galleryPanel;
    private FrameLayout galleryHost;
    private TextView latestButton;
    private LinearLayout historyRows;
    /**
     * Result of the last history request. showHistory reuses it instead of asking again until
     * clearHistoryPanel resets it.
     */
    private JSONObject historyMessage;
    private int historyPanelGeneration;
    private boolean historyRequestBusy;
    /**
     * Operation id sent with the history request. It is reused across retries and cleared after a
     * success, so the next request gets a fresh one.
     */
    private String historyOperation = "";

    /**
     * Sets up padding and the content column, registers the view in conversations, draws the empty
     * state and starts the first page load. render runs before load so the view has content while
     * the request is in flight.
     */
    GatAssistantConversation(Context context, GatProtocolRepository repository, String assistantKey, String name) {
        super(context);
        this.repository = repository;
        this.assistantKey = assistantKey;
        // For two specific assistant keys, the automatic state starts with the key itself selected
        // as the game.
        if (StringDecoder._se_v1("").intern().equals(assistantKey) || StringDecoder._se_v1("").intern().equals(assistantKey)) {
            autoState.selectGame(assistantKey);
        }
        layoutScale = context.getResources().getDisplayMetrics().widthPixels / AndroidUtilities.density / 375f;
        this.name = name;
        setFillViewport(true);
        setClipChildren(true);
        setClipToPadding(true);
        // One assistant key gets no top padding and a smaller bottom padding; the others use 14 dp
        // at the top and 20 dp at the bottom, all scaled by layoutScale.
        int pad = StringDecoder._se_v1("").intern().equals(assistantKey) ? 0 : 14;
        setPadding(dp(13), dp(pad), dp(13), dp(StringDecoder._se_v1("").intern().equals(assistantKey) ? 12 : 20));
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new FrameLayout.LayoutParams(-1, -2));
        conversations.add(new WeakReference<>(this));
        render(false);
        load(false);
    }

    /**
     * Walks backwards so that removing an entry does not skip the next one. Dead or destroyed
     * entries are pruned, and matching live conversations reload from scratch.
     */
    static void historyCleared(int account, long userId, String assistantKey) {
        for (int i = conversations.size() - 1; i >= 0; i--) {
            GatAssistantConversation conversation = conversations.get(i).get();
            if (conversation == null || conversation.destroyed) {
                conversations.remove(i);
            } else if (conversation.account == account && conversation.userId == userId && conversation.assistantKey.equals(assistantKey)) {
                conversation.reload();
            }
        }
    }

    /**
     * False after destroy, after another account is selected, while the client is not activated,
     * or when the account's user id has changed since construction.
     */
    private boolean isCurrentConversation() {
        return !destroyed && account == UserConfig.selectedAccount && userId > 0 &&
                UserConfig.getInstance(account).isClientActivated() && userId == UserConfig.getInstance(account).getClientUserId();
    }

    /**
     * Selection and the media overlay are cleared first because they refer to the current
     * messages. Bumping historyGeneration makes pending page callbacks return early, which is why
     * loading and loadingOlder are reset here rather than by those callbacks.
     */
    void reload() {
        cancelMessageSelection();
        dismissMediaOverlay();
        historyGeneration++;
        clearHistoryPanel();
        if (historyRows != null) historyRows.removeAllViews();
        refreshAfterLoad = false;
        loadingOlder = false;
        loading = false;
        olderLoadError = "";
        messages.clear();
        ids.clear();
        nextOffset = "";
        syncCursor = 0;
        readingAnchorId = 0;
        render(false);
        load(false);
    }

    /**
     * Keeps the previous retention when the response lacks one and clamps it to zero or more. A
     * positive server time in seconds becomes an offset: a server time of 1000 s against a local
     * 990000 ms gives 10000 ms. Returns whether any message expired.
     */
    private boolean applyRetention(JSONObject response) {
        retentionSeconds = Math.max(0, response.optLong(StringDecoder._se_v1("").intern(), retentionSeconds));
        if (response.optLong(StringDecoder._se_v1("").intern()) > 0)
            serverTimeOffset = response.optLong(StringDecoder._se_v1("").intern()) * 1000 - System.currentTimeMillis();
        boolean removed = expireMessages();
        scheduleExpiration();
        return removed;
    }

    /**
     * Finds the earliest moment a timestamped message passes the retention and posts
     * expirationCheck for then, measured on the server clock. With 60 s retention and the oldest
     * message 45 s old, the delay is 15000 ms; an overdue message is checked after 1 ms.
     */
    private void scheduleExpiration() {
        AndroidUtilities.cancelRunOnUIThread(expirationCheck);
        // Nothing is scheduled while detached, destroyed or without a retention;
        // onAttachedToWindow calls this again when the view returns.
        if (destroyed || !isAttachedToWindow() || retentionSeconds <= 0) return;
        long next = Long.MAX_VALUE;
        for (JSONObject message : messages) {
            long timestamp = messageTimestamp(message);
            if (timestamp > 0) next = Math.min(next, timestamp + retentionSeconds * 1000L);
        }
        if (next == Long.MAX_VALUE) return;
        AndroidUtilities.runOnUIThread(expirationCheck, Math.max(1, next - System.currentTimeMillis() - serverTimeOffset));
    }

    /**
     * Removes messages at or before the cutoff, which is server time minus the retention. Messages
     * whose timestamp cannot be read yield 0 and are kept. The loop runs backwards so removals do
     * not shift indices that are still to be visited.
     */
    private boolean expireMessages() {
        if (retentionSeconds <= 0) return false;
        long cutoff = System.currentTimeMillis() + serverTimeOffset - retentionSeconds * 1000L;
        boolean changed = false;
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject message = messages.get(i);
            long timestamp = messageTimestamp(message);
            if (timestamp > 0 && timestamp <= cutoff) {
                messages.remove(i);
                ids.remove(message.optLong(StringDecoder._se_v1("").intern()));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Normalizes the timestamp text with three first-match replacements, then parses it strictly
     * in the US locale. A parse failure leaves zero, and the draw card's seconds are used instead.
     * Returns milliseconds, or 0 when neither source yields a time.
     */
    private long messageTimestamp(JSONObject message) {
        long milliseconds = 0;
        String timestamp = message.optString(StringDecoder._se_v1("").intern(), "");
        if (!timestamp.isEmpty()) {
            timestamp = timestamp
                    .replaceFirst(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                    .replaceFirst(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                    .replaceFirst(StringDecoder._se_v1("").intern(), "");
            try {
                SimpleDateFormat format = new SimpleDateFormat(StringDecoder._se_v1("").intern(), Locale.US);
                format.setLenient(false);
                milliseconds = format.parse(timestamp).getTime();
            } catch (ParseException ignored) {
            }
        }
        JSONObject drawCard = message.optJSONObject(StringDecoder._se_v1("").intern());
        if (milliseconds == 0 && drawCard != null) {
            milliseconds = drawCard.optLong(StringDecoder._se_v1("").intern()) * 1000L;
        }
        return milliseconds;
    }

    /**
     * Uses the draw card's own seconds in a fixed time zone when one card field is empty and the
     * value is positive. Otherwise it formats messageTimestamp in the default zone, and it returns
     * an empty string when there is no time at all.
     */
    private String messageTime(JSONObject message) {
        JSONObject drawCard = message.optJSONObject(StringDecoder._se_v1("").intern());
        long drawTime = drawCard == null ? 0 : drawCard.optLong(StringDecoder._se_v1("").intern());
        String pattern = StringDecoder._se_v1("").intern();
        // Seconds from the draw card, bounded so that the conversion to milliseconds cannot overflow.
        if (drawCard != null && drawCard.optString(StringDecoder._se_v1("").intern()).isEmpty()
                && drawTime > 0 && drawTime <= 9223372036854775L) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
            format.setTimeZone(TimeZone.getTimeZone(StringDecoder._se_v1("").intern()));
            return format.format(new Date(drawTime * 1000L));
        }
        long timestamp = messageTimestamp(message);
        return timestamp > 0 ? new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(timestamp)) : "";
    }

    /**
     * Refuses while another load runs, when the conversation is no longer current, or for an older
     * page with no offset. The reading anchor is captured before the status row is inserted at the
     * top, so the rows shifting down do not move what the reader sees.
     */
    private void load(boolean older) {
        if (loading || !isCurrentConversation() || older && nextOffset.isEmpty()) return;
        loading = true;
        loadingOlder = older;
        olderLoadError = "";
        if (older && olderMessagesStatus == null) {
            captureReadingAnchor();
            addOlderMessagesStatus();
        }
        if (olderMessagesStatus != null) {
            olderMessagesStatus.setText(StringDecoder._se_v1("").intern());
            olderMessagesStatus.setEnabled(false);
        }
        // The generation and fresh collected and seen sets travel with the whole chain of loadPage
        // calls for this request.
        int generation = historyGeneration;
        loadPage(older, older ? nextOffset : "", generation, new ArrayList<>(), new HashSet<>());
    }

    /**
     * Fetches messages after syncCursor. With nothing loaded yet it falls back to a full first
     * page, and while another load runs it only records that a refresh is wanted.
     */
    private void loadNew() {
        if (!isCurrentConversation()) return;
        if (loading) {
            refreshAfterLoad = true;
            return;
        }
        if (messages.isEmpty()) {
            load(false);
            return;
        }
        loading = true;
        long cursor = syncCursor;
        int generation = historyGeneration;
        repository.getNewAssistantMessages(assistantKey, cursor, (ok, error, response) -> {
            if (!isCurrentConversation() || generation != historyGeneration) return;
            loading = false;
            boolean changed = false;
            if (ok && response != null) {
                JSONArray values = response.optJSONArray("");
                if (values != null) for (int i = 0; i < values.length(); i++) {
                    JSONObject message = values.optJSONObject(i);
                    if (message == null) continue;
                    syncCursor = Math.max(syncCursor, message.optLong(StringDecoder._se_v1("").intern()));
                    if (ids.add(message.optLong(StringDecoder._se_v1("").intern()))) {
                        messages.add(message);
                        changed = true;
                    }
                }
                // Pins to the bottom only when the view was already at the bottom, so a reader who
                // has scrolled up keeps their place when messages arrive.
                if (applyRetention(response) || changed) render(!canScrollVertically(1));
                post(this::acknowledgeVisibleMessages);
                // Repeats while the response flags more and this batch was non-empty; otherwise it
                // checks whether older history is needed to fill the screen.
                if (response.optBoolean("") && values != null && values.length() > 0) loadNew();
                else scheduleHistoryViewportFill();
            }
            // Runs even on failure, so a refresh requested during this request is still carried
            // out.
            refreshMessagesAfterLoad();
        });
    }

    /**
     * Removing before posting merges several requests made in one frame into a single check.
     */
    private void scheduleHistoryViewportFill() {
        removeCallbacks(fillHistoryViewport);
        post(fillHistoryViewport);
    }

    /**
     * Loads an older page only when the content does not scroll in either direction, that is, it
     * does not yet fill the viewport, and nothing else is in progress. A recorded older-load error
     * keeps it from retrying in a loop.
     */
    private void loadHistoryForViewport() {
        if (!resumed || !isCurrentConversation() || !isAttachedToWindow() || !isShown() ||
                selectingMessages || galleryItems != null || loading || !olderLoadError.isEmpty() ||
                nextOffset.isEmpty() || getHeight() <= 0 || isLayoutRequested() || content.isLayoutRequested() ||
                canScrollVertically(-1) || canScrollVertically(1)) return;
        load(true);
    }

    /**
     * Collects one logical page across as many server pages as needed. Items are walked from the
     * end of each array, skipping missing, non-positive, already loaded and already collected ids.
     * collected therefore holds them in reverse, which render's sort puts in order.
     */
    private void loadPage(boolean older, String offset, int generation, ArrayList<JSONObject> collected, HashSet<Long> seen) {
        repository.getAssistantMessages(assistantKey, offset, (ok, error, response) -> {
            String invalidPage = StringDecoder._se_v1("").intern();
            if (!isCurrentConversation() || generation != historyGeneration) return;
            if (ok && response != null) {
                JSONArray values = response.optJSONArray(StringDecoder._se_v1("").intern());
                String next = response.optString(StringDecoder._se_v1("").intern(), "");
                int filtered = 0;
                // Counts matches already collected by earlier pages of this chain, so the
                // 20-message target spans the recursive calls.
                for (JSONObject item : collected) if (matchesGame(item)) filtered++;
                if (values != null) {
                    for (int i = values.length() - 1; i >= 0; i--) {
                        JSONObject message = values.optJSONObject(i);
                        if (message == null || message.optLong(StringDecoder._se_v1("").intern()) <= 0 || ids.contains(message.optLong(StringDecoder._se_v1("").intern())) || !seen.add(message.optLong(StringDecoder._se_v1("").intern())))
                            continue;
                        collected.add(message);
                        if (matchesGame(message)) filtered++;
                        // Stops at 20 messages that match the game filter. If more items remain in
                        // this array, the next offset becomes the id of the last one taken, so the
                        // remainder is fetched later.
                        if (filtered >= 20) {
                            if (i > 0) next = Long.toString(message.optLong(StringDecoder._se_v1("").intern()));
                            break;
                        }
                    }
                }
                long parsedNext;
                try {
                    parsedNext = next.isEmpty() ? 0 : Long.parseLong(next);
                } catch (NumberFormatException invalid) {
                    failLoad(older, invalidPage);
                    return;
                }
                // A next offset must be positive, must come with a non-empty page and must be
                // strictly below the current offset. Requiring it to decrease guarantees the
                // recursion makes progress instead of requesting the same page again and again.
                if (!next.isEmpty() && (parsedNext <= 0 || values == null || values.length() == 0 ||
                        !offset.isEmpty() && parsedNext >= Long.parseLong(offset))) {
                    failLoad(older, invalidPage);
                    return;
                }
                // Older loads keep fetching until there are 20 matches or no further page. Loads
                // at the newest end continue only while nothing matches; for example, a game
                // filter with no match on the first page triggers the next request.
                if ((older ? filtered < 20 : filtered == 0) && !next.isEmpty()) {
                    loadPage(older, next, generation, collected, seen);
                    return;
                }
                loading = false;
                loadingOlder = false;
                ArrayList<JSONObject> fresh = new ArrayList<>();
                for (JSONObject message : collected) {
                    // Only loads at the newest end move syncCursor.
                    if (!older) syncCursor = Math.max(syncCursor, message.optLong(StringDecoder._se_v1("").intern()));
                    if (ids.add(message.optLong(StringDecoder._se_v1("").intern()))) fresh.add(message);
                }
                // Older messages go in front; render sorts the whole list anyway.
                if (older) messages.addAll(0, fresh);
                else messages.addAll(fresh);
                nextOffset = next;
                applyRetention(response);
                // A first load pins to the bottom. An older load keeps the reader's place through
                // the anchor or through the change in content height.
                render(!older, older);
                scheduleHistoryViewportFill();
                refreshMessagesAfterLoad();
            } else {
                failLoad(older, error);
            }
        });
    }

    private void refreshMessagesAfterLoad() {
        if (!loading && refreshAfterLoad) {
            refreshAfterLoad = false;
            loadNew();
        }
    }

    /**
     * An older-page failure is stored so that the top status row shows it and auto-loading pauses.
     * A first-page failure instead puts a tappable retry row at the top of the content, which
     * removes itself when tapped.
     */
    private void failLoad(boolean older, String error) {
        loading = false;
        loadingOlder = false;
        if (TextUtils.isEmpty(error)) error = StringDecoder._se_v1("").intern();
        if (older) olderLoadError = error;
        render(false);
        if (!older) {
            TextView retry = label(GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern()) + StringDecoder._se_v1("").intern(), 13, 0xff001f86);
            retry.setPadding(0, dp(10), 0, dp(10));
            retry.setOnClickListener(v -> {
                content.removeView(retry);
                load(false);
            });
            content.addView(retry, 0);
        }
        refreshMessagesAfterLoad();
    }

    private void render(boolean bottom) {
        render(bottom, false);
    }

    /**
     * Rebuilds the content column from messages. bottom pins the view to the end.
     * preserveBecauseMessagesLoaded marks a render after older messages were prepended, so the
     * scroll position is shifted by the added height when no anchor row can be found.
     */
    private void render(boolean bottom, boolean preserveBecauseMessagesLoaded) {
        // Recorded so that refreshMessageFontSize can later tell whether the setting has changed.
        appliedMessageFontSize = GatChatAppearanceSettings.getMessageFontSize(account);
        int generation = ++renderGeneration;
        int userScrollSnapshot = userScrollGeneration;
        // Runs first so that superseded draw-progress messages are gone before visibility and
        // selection are computed.
        normalizeDrawProgress();
        HashSet<Long> visibleIds = new HashSet<>();
        for (JSONObject message : messages) {
            if (!matchesGame(message)) continue;
            // A selected message whose JSON differs from the text captured at selection is treated
            // as not visible, so its selection is dropped below.
            if (selectedMessageIds.contains(message.optLong(StringDecoder._se_v1("").intern())) &&
                    !message.toString().equals(selectedMessageContent.get(message.optLong(StringDecoder._se_v1("").intern())))) continue;
            visibleIds.add(message.optLong(StringDecoder._se_v1("").intern()));
        }
        // Losing any selected id bumps selectionGeneration, which makes an in-progress export for
        // forwarding stop at its next check.
        if (selectedMessageIds.retainAll(visibleIds)) {
            selectionGeneration++;
            preparingSelection = false;
        }
        selectedMessageContent.keySet().retainAll(selectedMessageIds);
        messageCards.clear();
        int previousHeight = content.getHeight();
        int previousY = getScrollY();
        // No anchor is kept when pinning to the bottom, or when the view already sits at the
        // bottom and this is not an older-page render. Otherwise the row under the top edge is
        // recorded so it can be restored after rebuilding.
        if (bottom || !preserveBecauseMessagesLoaded && !canScrollVertically(1)) {
            readingAnchorId = 0;
        } else {
            captureReadingAnchor();
        }
        // When the gallery lives in an external host it survives this rebuild; an inline panel is
        // discarded and rebuilt further down.
        if (galleryHost == null || galleryItems == null) removeGalleryPanel();
        content.removeAllViews();
        if (galleryHost != null) galleryHost.setVisibility(galleryItems == null ? GONE : VISIBLE);
        if (!autoError.isEmpty()) {
            TextView status = label(GatUserMessage.forDisplay(autoError, StringDecoder._se_v1("").intern()) + StringDecoder._se_v1("").intern(), 12, 0xff9c541a);
            status.setPadding(0, dp(5), 0, dp(10));
            status.setOnClickListener(v -> pollAutomatic());
            content.addView(status);
        }
        olderMessagesStatus = null;
        if (!nextOffset.isEmpty() && (loadingOlder || !olderLoadError.isEmpty())) addOlderMessagesStatus();
        // The empty-state label is suppressed while a send is queued, because the queue row is
        // shown instead.
        if (!hasVisibleMessages() && pending.current() == null) {
            TextView empty = label(StringDecoder._se_v1("").intern(), 12, 0xff707070);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(20), 0, 0);
            content.addView(empty);
        }
        // Sorted by id in ascending order. optLong yields 0 for a missing id, so such messages
        // sort first.
        Collections.sort(messages, (first, second) -> {
            String idKey = StringDecoder._se_v1("").intern();
            return Long.compare(first.optLong(idKey), second.optLong(idKey));
        });
        for (JSONObject message : messages) {
            if (!matchesGame(message)) continue;
            addMessage(message);
        }
        if (galleryItems != null && galleryPanel == null) buildGallery();
        // Status row for the send queue. A tap retries the current message; a long press cancels
        // it and moves on to the next one.
        if (pending.current() != null) {
            String status = pending.sending() ?
                    StringDecoder._se_v1("").intern() :
                    StringDecoder._se_v1("").intern() +
                            (pendingError.isEmpty() ? "" : StringDecoder._se_v1("").intern() + pendingError);
            TextView queue = label(pending.waiting() > 0 ?
                    status + StringDecoder._se_v1("").intern() + pending.waiting() + StringDecoder._se_v1("").intern() :
                    status, 12, 0xff001f86);
            queue.setPadding(dp(80), dp(10), 0, dp(10));
            queue.setOnClickListener(v -> submitPending());
            queue.setOnLongClickListener(v -> {
                if (pending.cancel()) {
                    pendingError = "";
                    render(false);
                    submitPending();
                }
                return true;
            });
            content.addView(queue);
        }
        if (selectingMessages) showSelectionBar();
        // Runs after layout so that heights are final. It is skipped when a newer render or a user
        // scroll happened in between.
        post(() -> {
            if (!isCurrentConversation() || generation != renderGeneration || userScrollSnapshot != userScrollGeneration) return;
            restoringScroll = true;
            if (bottom) pinToBottomOnNextLayout();
            else if (!restoreReadingAnchor()) scrollTo(0, previousY + (preserveBecauseMessagesLoaded ? Math.max(0, content.getHeight() - previousHeight) : 0));
            restoringScroll = false;
            acknowledgeVisibleMessages();
        });
    }

    private void normalizeDrawProgress() {
        // Only the newest message of each draw progress key is kept.
        HashMap<String, Long> latest = new HashMap<>();
        String idKey = StringDecoder._se_v1("").intern();
        for (JSONObject message : messages) {
            String key = drawProgressKey(message);
            if (key != null) {
                latest.put(key, Math.max(latest.containsKey(key) ? latest.get(key) : 0L, message.optLong(idKey)));
            }
        }
        // latest.get cannot return null here, because the first pass stored a value for every key
        // this pass finds. Iterating backwards keeps removals from skipping elements.
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject message = messages.get(i);
            String key = drawProgressKey(message);
            if (key != null && message.optLong(idKey) < latest.get(key)) {
                messages.remove(i);
                ids.remove(message.optLong(idKey));
            }
        }
    }

    /**
     * Yields a key only for a message with a positive id and one particular type. It also needs a
     * draw card of one of two variants, matching the message's own variant or with none set on the
     * message, and a non-blank progress string of at most 64 characters.
     */
    private static String drawProgressKey(JSONObject message) {
        if (message.optLong(StringDecoder._se_v1("").intern()) <= 0) return null;
        String type = message.optString(StringDecoder._se_v1("").intern());
        if (!StringDecoder._se_v1("").intern().equals(type)) return null;
        JSONObject drawCard = message.optJSONObject(StringDecoder._se_v1("").intern());
        if (drawCard == null) return null;
        String variantKey = StringDecoder._se_v1("").intern();
        String variant = drawCard.optString(variantKey);
        Object progress = drawCard.opt(StringDecoder._se_v1("").intern());
        if ((StringDecoder._se_v1("").intern().equals(variant) || StringDecoder._se_v1("").intern().equals(variant))
                && variant.equals(message.optString(variantKey, variant)) && progress instanceof String) {
            String progressValue = (String) progress;
            if (!progressValue.trim().isEmpty() && progressValue.length() <= 64) {
                // The NUL separator keeps combinations distinct: variant ab with progress c cannot
                // collide with variant a and progress bc.
                return variant + '\0' + progressValue;
            }
        }
        return null;
    }

    /**
     * Maps a kind and a numeric string to a color. An unparseable number gets the grey fallback,
     * as does an unrecognised kind or, for the palette kinds, a number outside 1 to 10. The
     * remaining kinds choose between red and blue by membership lookups, with green as the
     * default.
     */
    static int drawColor(String kind, String value) {
        int number;
        try {
            number = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0xff858585;
        }
        if (!StringDecoder._se_v1("").intern().equals(kind)
                && !StringDecoder._se_v1("").intern().equals(kind)
                && !StringDecoder._se_v1("").intern().equals(kind)) {
            if (!StringDecoder._se_v1("").intern().equals(kind)
                    && !StringDecoder._se_v1("").intern().equals(kind)
                    || number < 1 || number > 10) {
                return 0xff858585;
            }
            return (new int[]{})[number - 1];
        }
        int[] redNumbers = {};
        for (int i = 0; i < 17; i++) {
            if (number == redNumbers[i]) return 0xffeb1822;
        }
        int[] blueNumbers = {};
        for (int i = 0; i < 16; i++) {
            if (number == blueNumbers[i]) return 0xff2344f0;
        }
        return 0xff19b139;
    }

    /**
     * True only for three assistant keys combined with a message that has a draw card, either of
     * two non-empty fields, or one of five types. Such messages get the wider adaptive card sizes.
     */
    private boolean usesAdaptiveMediaLayout(JSONObject message) {
        String type = message.optString(StringDecoder._se_v1("").intern());
        return (StringDecoder._se_v1("").intern().equals(assistantKey)
                || StringDecoder._se_v1("").intern().equals(assistantKey)
                || StringDecoder._se_v1("").intern().equals(assistantKey))
                && (message.optJSONObject(StringDecoder._se_v1("").intern()) != null
                || !message.optString(StringDecoder._se_v1("").intern()).isEmpty()
                || !message.optString(StringDecoder._se_v1("").intern()).isEmpty()
                || StringDecoder._se_v1("").intern().equals(type)
                || StringDecoder._se_v1("").intern().equals(type)
                || StringDecoder._se_v1("").intern().equals(type)
                || StringDecoder._se_v1("").intern().equals(type)
                || StringDecoder._se_v1("").intern().equals(type));
    }

    private void addMessage(JSONObject message) {
        addMessage(message, content);
    }

    /**
     * Builds a row, a column and a card. The row is tagged with the message id, which
     * captureReadingAnchor, restoreReadingAnchor and acknowledgeVisibleMessages use to find
     * message rows while skipping untagged status views. layout is either content or the history
     * popup's rows.
     */
    private void addMessage(JSONObject message, LinearLayout layout) {
        FrameLayout row = new FrameLayout(getContext());
        String idKey = StringDecoder._se_v1("").intern();
        row.setTag(message.optLong(idKey));
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        row.addView(column, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(0xffffffff);
        cardBackground.setCornerRadius(dp(7));
        card.setBackground(cardBackground);
        card.setPadding(dp(6), dp(5), dp(6), dp(5));
        String type = message.optString(StringDecoder._se_v1("").intern());
        boolean framedImage = StringDecoder._se_v1("").intern().equals(type);
        boolean referenceHeading = StringDecoder._se_v1("").intern().equals(type);
        boolean referenceLink = StringDecoder._se_v1("").intern().equals(type);
        boolean clippedCard = StringDecoder._se_v1("").intern().equals(type);
        boolean assistantLayout = StringDecoder._se_v1("").intern().equals(assistantKey);
        boolean adaptive = assistantLayout || usesAdaptiveMediaLayout(message);
        boolean narrowCard = StringDecoder._se_v1("").intern().equals(type);
        JSONObject drawCard = message.optJSONObject(StringDecoder._se_v1("").intern());
        String imageDataKey = StringDecoder._se_v1("").intern();
        String imageUrlKey = StringDecoder._se_v1("").intern();
        // A plain image is an image URL or inline image data on a message that has no draw card
        // and none of the special card types.
        boolean plainImage = drawCard == null && !framedImage && !referenceHeading && !referenceLink && !clippedCard
                && (!message.optString(imageUrlKey).isEmpty() || !message.optString(imageDataKey).isEmpty());
        String variant = message.optString(StringDecoder._se_v1("").intern());
        // Widths are in design dp before layoutScale: 172.67 by default, or the draw card's own
        // width. Reference cards, clipped cards and, below, the adaptive layout override this.
        float cardWidth = framedImage || drawCard == null ? 172.66667f : GatAssistantDrawCard.widthDp(drawCard);
        if (referenceHeading || referenceLink) {
            cardWidth = 174f;
        } else if (clippedCard) {
            cardWidth = 173.67f;
        }
        if (adaptive) {
            if (framedImage) {
                cardWidth = 226.66667f;
            } else if (drawCard != null) {
                cardWidth = 227.66667f;
            } else if (narrowCard) {
                cardWidth = 225f;
            } else if (referenceHeading || referenceLink) {
                cardWidth = 231.33333f;
            } else if (clippedCard || plainImage) {
                cardWidth = 231f;
            }
        }
        if (framedImage) {
            cardBackground.setColor(0xffc6dad4);
            card.setPadding(0, 0, 0, 0);
            card.setClipToOutline(true);
        }
        if (referenceHeading || referenceLink) {
            card.setBackground(GatAssistantReferenceCard.background(layoutScale));
            card.setPadding(0, 0, 0, 0);
            card.setClipToOutline(true);
        } else if (clippedCard) {
            card.setPadding(0, 0, 0, 0);
            card.setClipToOutline(true);
        } else if (plainImage) {
            card.setPadding(0, 0, 0, 0);
            card.setBackgroundColor(0);
        }
        // Left margins follow the same type order as the widths. The adaptive block overrides them
        // for the special types but keeps the default for other messages.
        float leftMargin = framedImage ? 4.33f
                : drawCard != null ? 13f : referenceLink ? 2.67f : referenceHeading ? 1.67f : clippedCard ? 0.67f : 7.33f;
        if (adaptive) {
            if (framedImage) {
                leftMargin = 2.6666667f;
            } else if (drawCard != null) {
                leftMargin = 2f;
            } else if (referenceLink) {
                leftMargin = 3.3333333f;
            } else if (referenceHeading) {
                leftMargin = 2f;
            } else if (clippedCard) {
                leftMargin = 0.6666667f;
            }
        }
        // Non-adaptive plain images of three types get a width and margin chosen by variant; every
        // other case uses cardWidth.
        float width;
        if (!adaptive && plainImage && (StringDecoder._se_v1("").intern().equals(type)
                || StringDecoder._se_v1("").intern().equals(type))) {
            String wideVariant = StringDecoder._se_v1("").intern();
            leftMargin = wideVariant.equals(variant) ? 16.333334f : 5f;
            width = wideVariant.equals(variant) ? 172f : 173f;
        } else if (!adaptive && plainImage && StringDecoder._se_v1("").intern().equals(type)) {
            leftMargin = StringDecoder._se_v1("").intern().equals(variant) ? 25.666666f
                    : StringDecoder._se_v1("").intern().equals(variant) ? 16.333334f
                    : 5f;
            width = !StringDecoder._se_v1("").intern().equals(variant) ? 172f : 173f;
        } else if (!adaptive && plainImage && StringDecoder._se_v1("").intern().equals(type)) {
            String wideVariant = StringDecoder._se_v1("").intern();
            leftMargin = !wideVariant.equals(variant) ? 4f : 2.6666667f;
            width = wideVariant.equals(variant) ? 172.33333f : 172.66667f;
        } else {
            width = cardWidth;
        }
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(dp(width), -2);
        cardParams.gravity = Gravity.LEFT;
        cardParams.leftMargin = dp(leftMargin);
        // In the assistant layout, a draw card that is the first child in content gets 65/3, about
        // 21.67 dp, and later ones get 40/3, about 13.33 dp. Adaptive narrow and clipped cards use
        // 13 and 19.67 dp; the rest use 18 dp.
        cardParams.topMargin = dp(adaptive && narrowCard ? 13f
                : adaptive && clippedCard ? 19.666666f
                : assistantLayout && drawCard != null ? (content.getChildCount() == 0 ? 65f : 40f) / 3f : 18f);
        column.addView(card, cardParams);
        String textKey = StringDecoder._se_v1("").intern();
        String text = message.optString(textKey, "");
        if (drawCard != null) {
            card.setPadding(0, 0, 0, 0);
            card.setBackgroundColor(0);
            // Ratio of the chosen width to the card's natural width. For example, 227.67 for a
            // card 172.67 wide gives about 1.32, which scales both the card's drawing and its
            // height.
            float drawScale = width / GatAssistantDrawCard.widthDp(drawCard);
            card.addView(GatAssistantDrawCard.create(getContext(), layoutScale * drawScale, drawCard, name, false),
                    new LinearLayout.LayoutParams(-1, dp(GatAssistantDrawCard.heightDp(drawCard) * drawScale)));
        }
        float contentScale = adaptive ? 1.3295019f : 1f;
        if (referenceHeading) {
            card.addView(GatAssistantReferenceCard.heading(getContext(), layoutScale * contentScale,
                    StringDecoder._se_v1("").intern()),
                    new LinearLayout.LayoutParams(-1, dp(adaptive ? 21.333334f : 16.333334f)));
        } else if (referenceLink) {
            card.addView(GatAssistantReferenceCard.heading(getContext(), layoutScale * contentScale,
                    StringDecoder._se_v1("").intern()),
                    new LinearLayout.LayoutParams(-1, dp(adaptive ? 21.333334f : 16.333334f)));
            String link = message.optString(StringDecoder._se_v1("").intern(), text);
            TextView linkView = GatAssistantReferenceCard.downloadLink(getContext(), layoutScale * contentScale, link);
            GatChatAppearanceSettings.applyMessageFontSize(linkView, account);
            linkView.setOnLongClickListener(v -> {
                showMediaMenu(message, card);
                return true;
            });
            // Tapping a reference link card offers a dialog whose single item copies the link; a
            // tap on the link text is routed to the card.
            card.setOnClickListener(v -> {
                if (hostFragment != null && hostFragment.getParentActivity() != null && isCurrentConversation()) {
                    hostFragment.showDialog(new AlertDialog.Builder(hostFragment.getParentActivity()).setTitle(link)
                            .setItems(new String[]{StringDecoder._se_v1("").intern()},
                                    (dialog, which) -> GatNumberResultView.copy(getContext(), link))
                            .setNegativeButton(StringDecoder._se_v1("").intern(), null).create());
                }
            });
            linkView.setOnClickListener(v -> card.performClick());
            card.addView(linkView);
        } else if (!text.isEmpty() && !framedImage && drawCard == null
                && message.optString(imageUrlKey).isEmpty() && message.optString(imageDataKey).isEmpty()) {
            // Plain text is shown only for messages without a draw card, frame or image. When a
            // URL field is present, tapping the text opens the browser.
            TextView textView = label(text, 13, 0xff001f86);
            GatChatAppearanceSettings.applyMessageFontSize(textView, account);
            textView.setTextIsSelectable(true);
            card.addView(textView);
            textView.setOnLongClickListener(v -> {
                showMediaMenu(message, card);
                return true;
            });
            String url = message.optString(StringDecoder._se_v1("").intern(), "");
            if (!url.isEmpty()) {
                textView.setOnClickListener(v -> Browser.openUrl(getContext(), url));
            }
        }
        String imageUrl = message.optString(imageUrlKey, "");
        String imageData = message.optString(imageDataKey, "");
        if (imageUrl.isEmpty() && imageData.isEmpty()) {
            // With no image, a flag on the message adds a small grey note under the content.
            if (message.optBoolean(StringDecoder._se_v1("").intern())) {
                card.addView(label(StringDecoder._se_v1("").intern(), 12, 0xff888888));
            }
        } else {
            BackupImageView imageView = new BackupImageView(getContext());
            imageView.getImageReceiver().setAspectFit(true);
            // Missing size fields default to 900 by 1200 and are kept at least 1 to avoid dividing
            // by zero. Height applies the source aspect ratio to the display width, capped at 500
            // dp outside the adaptive layout. Width 172.67 minus 12 gives 160.67, and 1200 ×
            // 160.67 / 900 is about 214 dp.
            int sourceWidth = Math.max(1, message.optInt(StringDecoder._se_v1("").intern(), 900));
            int sourceHeight = Math.max(1, message.optInt(StringDecoder._se_v1("").intern(), 1200));
            float imageWidth = framedImage ? (adaptive ? 226f : 172f)
                    : !referenceHeading && !clippedCard && !plainImage ? width - 12f : width;
            // The filter string starts with the rounded-up scaled width, at least 1, so the loader
            // can size the decoded image.
            String imageFilter = Math.max(1, (int) Math.ceil(layoutScale * imageWidth)) + StringDecoder._se_v1("").intern();
            int imageHeight = dp(adaptive ? sourceHeight * imageWidth / sourceWidth
                    : framedImage ? 363.33f : Math.min(500f, sourceHeight * imageWidth / sourceWidth));
            card.addView(imageView, new LinearLayout.LayoutParams(framedImage ? dp(imageWidth) : -1, imageHeight));
            // The initial height is an estimate; once the real bitmap loads, the delegate corrects
            // it.
            if (adaptive || !framedImage) {
                imageView.getImageReceiver().setDelegate((receiver, set, thumb, memory) ->
                        onMessageImageLoaded(imageWidth, adaptive, imageView, receiver, set, thumb, memory));
            }
            if (!imageData.isEmpty()) {
                String cacheName = message.optString(StringDecoder._se_v1("").intern(), "");
                // Inline data is written to a file named after cacheName only when the name
                // matches a fixed pattern. An existing file is reused instead of being decoded
                // again, and a failure only changes the content description.
                if (cacheName.matches(StringDecoder._se_v1("").intern())) {
                    Utilities.globalQueue.postRunnable(() -> {
                        File file = new File(ApplicationLoader.getFilesDirFixed(),
                                StringDecoder._se_v1("").intern() + cacheName + StringDecoder._se_v1("").intern());
                        try {
                            if (!file.exists()) {
                                try (FileOutputStream output = new FileOutputStream(file)) {
                                    output.write(Base64.decode(imageData, Base64.DEFAULT));
                                }
                            }
                            // The image is set back on the UI thread, and skipped if the
                            // conversation has stopped being current in the meantime.
                            AndroidUtilities.runOnUIThread(() -> {
                                if (isCurrentConversation()) {
                                    imageView.setImage(file.getAbsolutePath(), imageFilter, new ColorDrawable(0xffffffff));
                                }
                            });
                        } catch (Exception e) {
                            AndroidUtilities.runOnUIThread(() -> imageView.setContentDescription(StringDecoder._se_v1("").intern()));
                        }
                    });
                }
            } else {
                imageView.setImage(imageUrl, imageFilter, new ColorDrawable(0xffffffff));
            }
            imageView.setOnClickListener(v -> showMediaPreview(message, card));
            imageView.setOnLongClickListener(v -> {
                showMediaMenu(message, card);
                return true;
            });
            imageView.setContentDescription(StringDecoder._se_v1("").intern());
        }
        if (drawCard != null) {
            card.setOnClickListener(v -> showMediaPreview(message, card));
        }
        card.setOnLongClickListener(v -> {
            showMediaMenu(message, card);
            return true;
        });
        addMessageFooter(column, message, card, width, leftMargin);
        // Only main-list cards are registered, so cards drawn into the history popup cannot be
        // forwarded through selection.
        if (layout == content) {
            messageCards.put(message.optLong(idKey), card);
        }
        // In selection mode, a transparent view covering the row takes taps and toggles the
        // message, so card clicks and long presses do not fire. The round check sits at the right
        // edge.
        if (selectingMessages) {
            boolean selected = selectedMessageIds.contains(message.optLong(idKey));
            row.setBackgroundColor(selected ? 0x33168acd : 0);
            View selectionTarget = new View(getContext());
            selectionTarget.setContentDescription((selected ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern()) + message.optLong(idKey));
            selectionTarget.setOnClickListener(v -> toggleMessageSelection(message.optLong(StringDecoder._se_v1("").intern())));
            row.addView(selectionTarget, new FrameLayout.LayoutParams(-1, -1));
            TextView check = label(selected ? StringDecoder._se_v1("").intern() : "", 18, 0xffffffff);
            check.setGravity(Gravity.CENTER);
            GradientDrawable checkBackground = new GradientDrawable();
            checkBackground.setShape(GradientDrawable.OVAL);
            checkBackground.setColor(selected ? 0xff168acd : 0xffffffff);
            checkBackground.setStroke(dp(1.5f), selected ? 0xff168acd : 0xff999999);
            check.setBackground(checkBackground);
            FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            checkParams.rightMargin = dp(10);
            row.addView(check, checkParams);
        }
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        // Adaptive rows sit 5 dp apart; others sit 22 dp apart.
        rowParams.bottomMargin = dp(adaptive ? 5 : 22);
        layout.addView(row, rowParams);
    }

    /**
     * Builds the translucent strip under a card: an optional copy action, a forward action and the
     * time on the right, plus a result-time row beneath draw cards. Adaptive footers shift and
     * shrink slightly per type and scale their contents by footerWidth / 172.67; a 226.33 dp
     * footer gives about 1.31.
     */
    private void addMessageFooter(LinearLayout column, JSONObject message, View card, float width, float leftMargin) {
        boolean adaptive = StringDecoder._se_v1("").intern().equals(assistantKey) || usesAdaptiveMediaLayout(message);
        String type = message.optString(StringDecoder._se_v1("").intern());
        String copyType = StringDecoder._se_v1("").intern();
        String drawKey = StringDecoder._se_v1("").intern();
        float footerLeft;
        float footerWidth;
        if (adaptive) {
            if (message.optJSONObject(drawKey) != null) {
                footerLeft = leftMargin + 1f;
                footerWidth = width - 1.3333334f;
            } else if (StringDecoder._se_v1("").intern().equals(type)) {
                footerLeft = 0.6666667f + leftMargin;
                footerWidth = width - 1f;
            } else if (StringDecoder._se_v1("").intern().equals(type)) {
                footerLeft = 0.33333334f + leftMargin;
                footerWidth = width - 1.6666666f;
            } else if (copyType.equals(type)) {
                footerLeft = leftMargin + 1.3333334f;
                footerWidth = width - 1.6666666f;
            } else {
                footerLeft = leftMargin;
                footerWidth = width;
            }
        } else {
            footerLeft = leftMargin;
            footerWidth = width;
        }
        float scale = adaptive ? footerWidth / 172.66667f : 1f;
        FrameLayout footer = new FrameLayout(getContext());
        footer.setBackgroundColor(0x66000000);
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(dp(footerWidth), dp(adaptive ? 16f : 12.67f));
        footerParams.leftMargin = dp(footerLeft);
        column.addView(footer, footerParams);
        String copyText;
        // Copy text comes from one field with a fallback for one type, from a trimmed field for
        // another, and is empty otherwise, in which case no copy action is added.
        if (copyType.equals(type)) {
            String fallback = message.optString(StringDecoder._se_v1("").intern());
            copyText = message.optString(StringDecoder._se_v1("").intern(), fallback);
        } else if (StringDecoder._se_v1("").intern().equals(type)) {
            copyText = message.optString(StringDecoder._se_v1("").intern()).trim();
        } else {
            copyText = "";
        }
        if (!copyText.isEmpty()) {
            footerAction(footer, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                    R.drawable.im_assistant_message_footer_copy, scale, 0f, 18f, 9f, 18f, 20f, 45f).setOnClickListener(v -> {
                if (isCurrentConversation() && AndroidUtilities.addToClipboard(copyText)) {
                    Toast.makeText(getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                }
            });
        }
        // The forward action is added for every rendered message and runs the same
        // export-and-forward path as the media menu.
        footerAction(footer, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                R.drawable.im_assistant_message_footer_forward, scale, 210f, 16f, 10f, 20f, 17f, 43f)
                .setOnClickListener(v -> forwardMedia(message, card));
        TextView time = label(messageTime(message), 6.617f * scale, 0xffffffff);
        time.setTypeface(AndroidUtilities.bold());
        time.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        time.setSingleLine(true);
        time.setIncludeFontPadding(false);
        FrameLayout.LayoutParams timeParams = new FrameLayout.LayoutParams(dp(56f * scale), -1, Gravity.RIGHT);
        timeParams.rightMargin = dp(5.67f * scale);
        footer.addView(time, timeParams);
        JSONObject drawCard = message.optJSONObject(drawKey);
        // A non-empty result time adds a centered row below the footer, sized by the same ratio as
        // the draw card above it.
        String resultTime = GatAssistantDrawCard.resultTime(drawCard);
        if (!resultTime.isEmpty()) {
            float drawScale = width / GatAssistantDrawCard.widthDp(drawCard);
            TextView result = label(resultTime, 7f * drawScale, 0xff000000);
            result.setTag(StringDecoder._se_v1("").intern());
            result.setGravity(Gravity.CENTER);
            result.setSingleLine(true);
            result.setIncludeFontPadding(false);
            LinearLayout.LayoutParams resultParams = new LinearLayout.LayoutParams(dp(width), dp(drawScale * 12f));
            resultParams.leftMargin = dp(leftMargin);
            column.addView(result, resultParams);
        }
    }

    /**
     * Positions are given in thirds of a design dp: each is divided by 3 and then scaled, so a
     * left of 210 becomes 70 dp times scale. The action is 43 dp wide and its label 25 dp.
     */
    private FrameLayout footerAction(FrameLayout footer, String text, String description, int icon, float scale,
            float left, float iconLeft, float iconTop, float iconWidth, float iconHeight, float textLeft) {
        FrameLayout action = new FrameLayout(getContext());
        action.setContentDescription(description);
        FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(dp(43f * scale), -1);
        actionParams.leftMargin = dp(left / 3f * scale);
        footer.addView(action, actionParams);
        ImageView iconView = new ImageView(getContext());
        iconView.setImageResource(icon);
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(iconWidth / 3f * scale), dp(iconHeight / 3f * scale));
        iconParams.leftMargin = dp(iconLeft / 3f * scale);
        iconParams.topMargin = dp(iconTop / 3f * scale);
        action.addView(iconView, iconParams);
        TextView textView = label(text, 6.617f * scale, 0xffffffff);
        textView.setTypeface(AndroidUtilities.bold());
        textView.setSingleLine(true);
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(dp(25f * scale), -1);
        textParams.leftMargin = dp(textLeft / 3f * scale);
        action.addView(textView, textParams);
        return action;
    }

    /**
     * Ignores thumbnails, unset images and empty bitmaps. The height follows the bitmap's aspect
     * ratio at maxWidth, capped at 500 dp unless fullLayout is set. It is applied in a post, and
     * only when it differs from the current height.
     */
    private void onMessageImageLoaded(float maxWidth, boolean fullLayout, BackupImageView imageView, ImageReceiver receiver, boolean set, boolean thumb, boolean memory) {
        if (!set || thumb || destroyed || receiver.getBitmapWidth() <= 0 || receiver.getBitmapHeight() <= 0) return;
        float actual = maxWidth * receiver.getBitmapHeight() / receiver.getBitmapWidth();
        int imageHeight = dp(fullLayout ? actual : Math.min(500, actual));
        imageView.post(() -> {
            if (isCurrentConversation() && imageView.getLayoutParams().height != imageHeight) {
                imageView.getLayoutParams().height = imageHeight;
                imageView.requestLayout();
            }
        });
    }

    /**
     * Starts the scan at the first child whose bottom passes the scroll top. The offset is
     * negative when the anchor row is partly above the viewport. Untagged rows are skipped, so
     * there is no anchor when no tagged row is visible.
     */
    private void captureReadingAnchor() {
        readingAnchorId = 0;
        for (int i = firstVisibleChildIndex(); i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (!(child.getTag() instanceof Long) || child.getBottom() <= getScrollY()) continue;
            readingAnchorId = (Long) child.getTag();
            readingAnchorOffset = child.getTop() - getScrollY();
            return;
        }
    }

    /**
     * Binary search that relies on children being stacked vertically in order, so their bottoms
     * increase. With bottoms 100, 250 and 400 and scrollY 260 it returns index 2; it returns the
     * child count when every child lies above the viewport.
     */
    private int firstVisibleChildIndex() {
        int low = 0;
        int high = content.getChildCount();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (content.getChildAt(middle).getBottom() <= getScrollY()) low = middle + 1;
            else high = middle;
        }
        return low;
    }

    /**
     * Finds the anchor row by its id tag and scrolls so its top sits at the saved offset again,
     * clamped at 0. Returns false when no anchor is set or the row is gone, letting callers fall
     * back to another position.
     */
    private boolean restoreReadingAnchor() {
        if (readingAnchorId == 0) return false;
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (!Long.valueOf(readingAnchorId).equals(child.getTag())) continue;
            int targetY = Math.max(0, child.getTop() - readingAnchorOffset);
            if (targetY != getScrollY()) {
                scrollTo(0, targetY);
                fling(0);
            }
            return true;
        }
        return false;
    }

    /**
     * A scroll not caused by restoring drops the anchor and invalidates pending render restores.
     * Scrolling upward to within 120 dp of the top loads an older page, unless the view is paused,
     * selecting, showing the gallery or holding an older-load error.
     */
    @Override protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (!restoringScroll) {
            readingAnchorId = 0;
            userScrollGeneration++;
        }
        acknowledgeVisibleMessages();
        if (restoringScroll || !resumed || selectingMessages || galleryItems != null ||
                y >= oldY || y > dp(120)) return;
        if (olderLoadError.isEmpty()) load(true);
    }

    /**
     * Inserted at index 0 and disabled while loading; once a load fails it shows the error, and a
     * tap retries.
     */
    private void addOlderMessagesStatus() {
        TextView status = label(loadingOlder ? StringDecoder._se_v1("").intern() :
                GatUserMessage.forDisplay(olderLoadError, StringDecoder._se_v1("").intern()) + StringDecoder._se_v1("").intern(), 12, 0xff001f86);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(8), 0, dp(14));
        status.setEnabled(!loadingOlder);
        status.setOnClickListener(v -> load(true));
        content.addView(status, 0);
        olderMessagesStatus = status;
    }

    private boolean hasVisibleMessages() {
        for (JSONObject message : messages) if (matchesGame(message)) return true;
        return false;
    }

    /**
     * An empty filter shows everything. Otherwise a message must carry the filter value in one
     * field, or a fixed shared value in another field.
     */
    private boolean matchesGame(JSONObject message) {
        return gameFilter.isEmpty() || gameFilter.equals(message.optString(StringDecoder._se_v1("").intern())) ||
                StringDecoder._se_v1("").intern().equals(message.optString(StringDecoder._se_v1("").intern()));
    }

    /**
     * Text sizes are in dip and multiplied by layoutScale, the same scaling that dp applies to
     * dimensions.
     */
    private TextView label(String text, float size, int color) {
        TextView value = new TextView(getContext());
        value.setText(text);
        value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size * layoutScale);
        value.setTextColor(color);
        return value;
    }

    private int dp(float value) {
        return AndroidUtilities.dp(value * layoutScale);
    }

    /**
     * Builds the outgoing JSON with a random UUID, queues it and closes the gallery; a refused
     * offer shows a toast instead. If the queue made this message current it is submitted at once;
     * otherwise a render shows it waiting.
     */
    void send(String type, String game, String value) {
        if (!isCurrentConversation()) return;
        JSONObject message = new JSONObject();
        try {
            message.put(StringDecoder._se_v1("").intern(), assistantKey);
            message.put(StringDecoder._se_v1("").intern(), game);
            message.put("", type);
            message.put("", value);
            if ("".equals(type)) message.put("", Long.parseLong(value));
            message.put("", UUID.randomUUID().toString());
        } catch (Exception ignored) {
        }
        if (!pending.offer(message, "".equals(type))) {
            Toast.makeText(getContext(), "", Toast.LENGTH_SHORT).show();
            return;
        }
        galleryGeneration++;
        setGalleryItems(null);
        if (pending.current() == message) submitPending();
        else render(true);
    }

    /**
     * Sends the formula stored on a draw card. Without one, it shows the message's error text, or
     * a fallback when that text is empty.
     */
    void sendFormula(JSONObject drawMessage, String game) {
        JSONObject drawCard = drawMessage == null
                ? null
                : drawMessage.optJSONObject(StringDecoder._se_v1("").intern());
        String formula = drawCard == null
                ? ""
                : drawCard.optString(StringDecoder._se_v1("").intern(), "");
        if (formula.isEmpty()) {
            String fallback = StringDecoder._se_v1("").intern();
            String error = drawMessage == null ? fallback : drawMessage.optString(StringDecoder._se_v1("").intern(), fallback);
            Toast.makeText(getContext(), error.isEmpty() ? fallback : GatUserMessage.forDisplay(error, fallback), Toast.LENGTH_LONG).show();
            return;
        }
        send(StringDecoder._se_v1("").intern(), game, formula);
    }

    void setHostFragment(BaseFragment fragment) {
        hostFragment = fragment;
    }

    void dismissMediaOverlay() {
        if (mediaOverlay != null && mediaOverlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) mediaOverlay.getParent()).removeView(mediaOverlay);
        }
        mediaOverlay = null;
    }

    /**
     * Returns null when the host fragment's view is not a FrameLayout. Any previous overlay is
     * dismissed first, and tapping the new overlay dismisses it. The backdrop starts at this
     * conversation's top relative to that root.
     */
    private FrameLayout createMediaOverlay(boolean fullScreen, String type) {
        if (hostFragment == null || !(hostFragment.getFragmentView() instanceof FrameLayout)) return null;
        dismissMediaOverlay();
        FrameLayout root = (FrameLayout) hostFragment.getFragmentView();
        mediaOverlay = new FrameLayout(getContext());
        mediaOverlay.setTag(StringDecoder._se_v1("").intern());
        mediaOverlay.setOnClickListener(v -> dismissMediaOverlay());
        int[] rootLocation = new int[2];
        int[] conversationLocation = new int[2];
        root.getLocationOnScreen(rootLocation);
        getLocationOnScreen(conversationLocation);
        View backdrop = new View(getContext());
        backdrop.setBackgroundColor(0x66000000);
        FrameLayout.LayoutParams backdropParams = new FrameLayout.LayoutParams(-1, -1);
        backdropParams.topMargin = Math.max(0, conversationLocation[1] - rootLocation[1]);
        // Full-screen overlays for most types instead start the backdrop at a fixed top, given in
        // thirds of a dp and chosen by type.
        if (fullScreen && !StringDecoder._se_v1("").intern().equals(type) && !StringDecoder._se_v1("").intern().equals(type)) {
            int backdropTop = StringDecoder._se_v1("").intern().equals(type) ? 339
                    : StringDecoder._se_v1("").intern().equals(type) ? 334
                    : StringDecoder._se_v1("").intern().equals(type) || StringDecoder._se_v1("").intern().equals(type) ? 326
                    : StringDecoder._se_v1("").intern().equals(type) ? 328
                    : StringDecoder._se_v1("").intern().equals(type) ? 329
                    : 330;
            backdropParams.topMargin = dp(backdropTop / 3f);
        }
        mediaOverlay.addView(backdrop, backdropParams);
        root.addView(mediaOverlay, new FrameLayout.LayoutParams(-1, -1));
        return mediaOverlay;
    }

    /**
     * Places a fixed-size menu centered horizontally, at least 8 dp from the left, and just under
     * the card's top. The position is clamped to leave 40 dp below and at least 160 dp above. The
     * five rows correspond, in order, to save, forward, favorite, delete and select.
     */
    private void showMediaMenu(JSONObject message, View card) {
        if (!isCurrentConversation() || selectingMessages) return;
        FrameLayout overlay = createMediaOverlay(false, message.optString(StringDecoder._se_v1("").intern()));
        if (overlay == null) return;
        FrameLayout menu = new FrameLayout(getContext());
        menu.setTag(StringDecoder._se_v1("").intern());
        GradientDrawable background = new GradientDrawable();
        background.setColor(-1);
        background.setCornerRadius(dp(8));
        menu.setBackground(background);
        menu.setClickable(true);
        int[] cardLocation = new int[2];
        int[] rootLocation = new int[2];
        card.getLocationOnScreen(cardLocation);
        hostFragment.getFragmentView().getLocationOnScreen(rootLocation);
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(
                dp(196.33f), dp(255.67f));
        menuParams.leftMargin = Math.max(dp(8), (hostFragment.getFragmentView().getWidth() - menuParams.width) / 2 - dp(4));
        menuParams.topMargin = Math.max(dp(160), Math.min(
                cardLocation[1] - rootLocation[1] + dp(22.33f),
                hostFragment.getFragmentView().getHeight() - menuParams.height - dp(40)));
        overlay.addView(menu, menuParams);
        String[] labels = {
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()
        };
        int[] icons = {
                R.drawable.im_assistant_message_save, R.drawable.im_assistant_message_forward,
                R.drawable.im_assistant_message_favorite, R.drawable.im_assistant_message_delete,
                R.drawable.msg_select
        };
        int[][] iconRects = {};
        int[] textX = {};
        // Row centers are in thirds of a dp; subtracting 22 centers a 44 dp row on them, so 112/3
        // - 22 gives about 15.33 dp.
        int[] rowTops = {112, 240, 381, 525, 657};
        for (int i = 0; i < 5; i++) {
            FrameLayout row = new FrameLayout(getContext());
            row.setTag(StringDecoder._se_v1("").intern() + i);
            row.setContentDescription(labels[i]);
            FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(-1, dp(44));
            rowParams.topMargin = dp(rowTops[i] / 3f - 22);
            menu.addView(row, rowParams);
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(icons[i]);
            if (i == 4) icon.setColorFilter(0xff000000);
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                    dp(iconRects[i][2] / 3f), dp(iconRects[i][3] / 3f));
            iconParams.leftMargin = dp(iconRects[i][0] / 3f);
            iconParams.topMargin = dp((iconRects[i][1] - rowTops[i] + 66) / 3f);
            row.addView(icon, iconParams);
            TextView text = label(labels[i], 15.33f, 0xff000000);
            if (i == 0) text.setLetterSpacing(0.15f);
            text.setTranslationY(-dp(i == 1 || i == 2 ? 1f : 0.667f));
            text.setTypeface(AndroidUtilities.bold());
            text.setIncludeFontPadding(false);
            text.setSingleLine(true);
            text.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(dp(125), -1);
            textParams.leftMargin = dp(textX[i] / 3f);
            row.addView(text, textParams);
            int action = i;
            row.setOnClickListener(v -> {
                dismissMediaOverlay();
                if (action == 0) saveMedia(message, card);
                else if (action == 1) forwardMedia(message, card);
                else if (action == 2) favoriteMedia(message, card);
                else if (action == 3) deleteMedia(message);
                else startMessageSelection(message);
            });
        }
    }

    /**
     * Exports the message to a file first and opens a full-screen preview only when that succeeds.
     * The overlay's backdrop is moved below the status bar, and the preview gets a callback that
     * opens the media menu for the same message.
     */
    private void showMediaPreview(JSONObject message, View card) {
        prepareMedia(message, card, file -> {
            JSONObject drawCard = message.optJSONObject(StringDecoder._se_v1("").intern());
            String typeKey = StringDecoder._se_v1("").intern();
            FrameLayout overlay = createMediaOverlay(true, drawCard == null ? message.optString(typeKey) : drawCard.optString(typeKey));
            if (overlay == null) return;
            FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams) overlay.getChildAt(0).getLayoutParams();
            rootParams.topMargin = AndroidUtilities.statusBarHeight;
            overlay.getChildAt(0).setLayoutParams(rootParams);
            GatAssistantImagePreview preview = new GatAssistantImagePreview(getContext(), file.getAbsolutePath(), () -> showMediaMenu(message, card));
            preview.setOnClickListener(v -> dismissMediaOverlay());
            FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(-1, -1);
            previewParams.topMargin = AndroidUtilities.statusBarHeight;
            overlay.addView(preview, previewParams);
        });
    }

    /**
     * Asks for confirmation, then deletes on the server. The result counts only when the response
     * confirms with this assistant key and message id. Success bumps historyGeneration so pages in
     * flight cannot add the message back, which is why the loading flags are reset here.
     */
    private void deleteMedia(JSONObject message) {
        if (hostFragment == null || hostFragment.getParentActivity() == null || !isCurrentConversation() || mediaActionBusy) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(hostFragment.getParentActivity());
        builder.setTitle(StringDecoder._se_v1("").intern());
        builder.setMessage(StringDecoder._se_v1("").intern());
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) -> {
            if (!isCurrentConversation() || mediaActionBusy) return;
            mediaActionBusy = true;
            long messageId = message.optLong("");
            repository.deleteAssistantMessage(assistantKey, messageId, (ok, error, response) -> {
                mediaActionBusy = false;
                if (!isCurrentConversation()) return;
                if (ok && response != null && Boolean.TRUE.equals(response.opt(
                        StringDecoder._se_v1("").intern())) &&
                        assistantKey.equals(response.optString(StringDecoder._se_v1("").intern())) &&
                        response.optLong(StringDecoder._se_v1("").intern()) == messageId) {
                    historyGeneration++;
                    loading = false;
                    loadingOlder = false;
                    olderLoadError = "";
                    messages.remove(message);
                    ids.remove(messageId);
                    scheduleExpiration();
                    render(false);
                } else {
                    // A failed request shows the server's error; an ok response that did not
                    // confirm shows a generic message.
                    Toast.makeText(getContext(), ok || TextUtils.isEmpty(error) ?
                            StringDecoder._se_v1("").intern() :
                            GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                }
            });
        });
        hostFragment.showDialog(builder.create());
    }

    private void forwardMedia(JSONObject message, View card) {
        if (hostFragment == null || !isCurrentConversation()) return;
        prepareMedia(message, card, this::onForwardMediaReady);
    }

    private void prepareMedia(JSONObject message, View card, Consumer<File> ready) {
        prepareMedia(message, card, ready, () -> {});
    }

    /**
     * Writes the message's image to a cache file off the UI thread, then calls ready on the UI
     * thread, or cancelled on any refusal or failure. The source is inline base64 data, a locally
     * cached download or, for draw cards, a bitmap rendered from the card view.
     */
    private void prepareMedia(JSONObject message, View card, Consumer<File> ready, Runnable cancelled) {
        if (!isCurrentConversation() || mediaActionBusy) {
            cancelled.run();
            return;
        }
        String value = message.optString(StringDecoder._se_v1("").intern());
        String local = message.optString(StringDecoder._se_v1("").intern());
        Bitmap drawBitmap = null;
        if (value.isEmpty() && local.isEmpty()) {
            JSONObject drawCard = message.optJSONObject(StringDecoder._se_v1("").intern());
            String time = GatAssistantDrawCard.resultTime(drawCard);
            // footerScale converts the card's pixel width back to the design thirds used by the
            // export, so a 36-unit result row is added to the height when a result time exists.
            float footerScale = drawCard == null ? 0f : card.getWidth() / (GatAssistantDrawCard.widthDp(drawCard) * 3f);
            int footerHeight = time.isEmpty() ? 0 : Math.max(1, Math.round(36f * footerScale));
            // Refuses empty cards and exports whose ARGB bitmap would exceed 16 MiB at 4 bytes per
            // pixel: 2000 × 2200 px needs 17,600,000 bytes, which is above 16,777,216.
            if (card.getWidth() <= 0 || card.getHeight() <= 0 ||
                    card.getWidth() * (long) (card.getHeight() + footerHeight) * 4L > 16L * 1024 * 1024) {
                Toast.makeText(getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                cancelled.run();
                return;
            }
            drawBitmap = GatAssistantDrawCard.export(card, drawCard);
        }
        String quickValue = message.optString(StringDecoder._se_v1("").intern());
        Bitmap headingBitmap = StringDecoder._se_v1("").intern().equals(quickValue) &&
                drawBitmap == null ? GatAssistantReferenceCard.quickTableHeading(getContext()) : null;
        boolean quickTable = StringDecoder._se_v1("").intern().equals(message.optString(StringDecoder._se_v1("").intern()));
        String exportTime = messageTime(message);
        // Set only after the checks pass, so a refusal does not leave it held; it is cleared in
        // the UI-thread callback below.
        mediaActionBusy = true;
        Bitmap exportedDrawBitmap = drawBitmap;
        Bitmap exportedQuickHeading = headingBitmap;
        Utilities.globalQueue.postRunnable(() -> {
            File target = null;
            try {
                // The file name combines account, user and message id, so exports from different
                // accounts or messages do not overwrite each other.
                File cacheDir = getContext().getExternalCacheDir();
                if (cacheDir == null) throw new IOException("");
                target = new File(cacheDir, (quickTable ?
                        StringDecoder._se_v1("").intern() :
                        StringDecoder._se_v1("").intern()) + account +
                        StringDecoder._se_v1("").intern() + userId +
                        StringDecoder._se_v1("").intern() + message.optLong(StringDecoder._se_v1("").intern()) + "");
                try (FileOutputStream output = new FileOutputStream(target)) {
                    if (exportedDrawBitmap != null) {
                        // A failed PNG encode becomes an IOException, which leads to the failure
                        // toast.
                        if (!exportedDrawBitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                            throw new IOException("");
                        }
                    } else if (!value.isEmpty()) {
                        output.write(Base64.decode(value, Base64.DEFAULT));
                    } else {
                        // Otherwise the image is copied, in 16 KiB chunks, from the loader's
                        // cached download for the local URL.
                        File source = ImageLoader.getHttpFilePath(local, "jpg");
                        try (FileInputStream input = new FileInputStream(source)) {
                            byte[] buffer = new byte[16384];
                            int count;
                            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                        }
                    }
                }
                // The quick-table variant gets its heading bitmap and the message time added after
                // the raw image is written.
                if (quickTable) {
                    GatAssistantReferenceCard.completeQuickTable(target, exportedQuickHeading, exportTime);
                }
                // Decoding only the bounds checks that the file is a readable image without
                // loading its pixels; anything else is treated as a failure.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(target.getAbsolutePath(), bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("");
            } catch (Exception e) {
                FileLog.e(e);
                target = null;
            } finally {
                // The bitmaps were created on the UI thread and are recycled here whether or not
                // the export succeeded.
                if (exportedDrawBitmap != null) exportedDrawBitmap.recycle();
                if (exportedQuickHeading != null) exportedQuickHeading.recycle();
            }
            File output = target;
            AndroidUtilities.runOnUIThread(() -> {
                mediaActionBusy = false;
                if (!isCurrentConversation()) return;
                if (output == null) {
                    Toast.makeText(getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                    cancelled.run();
                } else {
                    ready.accept(output);
                }
            });
        });
    }

    /**
     * A single-message forward has no selection, so the generation of -1 is never compared.
     */
    private void onForwardMediaReady(File file) {
        ArrayList<File> files = new ArrayList<>();
        files.add(file);
        showForwardChooser(files, null, -1);
    }

    /**
     * The chooser is configured through Bundle flags and told the file count. handled and
     * permissions are single-element arrays, so the delegate and later callbacks share and update
     * them.
     */
    private void showForwardChooser(ArrayList<File> files, ArrayList<JSONObject> selected, int generation) {
        if (hostFragment == null || !isCurrentConversation()) return;
        Bundle args = new Bundle();
        args.putBoolean(StringDecoder._se_v1("").intern(), true);
        args.putInt(StringDecoder._se_v1("").intern(), 3);
        args.putInt(StringDecoder._se_v1("").intern(), files.size());
        args.putBoolean(StringDecoder._se_v1("").intern(), false);
        args.putBoolean(StringDecoder._se_v1("").intern(), true);
        args.putBoolean(StringDecoder._se_v1("").intern(), true);
        args.putBoolean(StringDecoder._se_v1("").intern(), true);
        DialogsActivity dialogs = new DialogsActivity(args);
        dialogs.setCurrentAccount(account);
        boolean[] handled = {false};
        GatForwardPermissions[] permissions = {null};
        dialogs.setDelegate((fragment, topics, text, param, notify, scheduleDate, flags, topicsFragment) ->
                onForwardChooserDone(handled, permissions, selected, generation, dialogs, files, fragment, topics,
                        text, param, notify, scheduleDate, flags, topicsFragment));
        hostFragment.presentFragment(dialogs);
    }

    /**
     * Starts selection with the given message as its only member, records its JSON for later
     * change checks and bumps selectionGeneration. A message without a positive id cannot start
     * it.
     */
    private void startMessageSelection(JSONObject selected) {
        if (!isCurrentConversation() || mediaActionBusy) return;
        if (selected.optLong(StringDecoder._se_v1("").intern()) <= 0) return;
        selectingMessages = true;
        selectedMessageIds.clear();
        selectedMessageContent.clear();
        selectedMessageIds.add(selected.optLong(StringDecoder._se_v1("").intern()));
        selectedMessageContent.put(selected.optLong(StringDecoder._se_v1("").intern()), selected.toString());
        selectionGeneration++;
        if (selectionStarted != null) selectionStarted.run();
        render(false);
        showSelectionBar();
    }

    /**
     * Collects the selected messages in list order together with their cards; a missing card stops
     * the forward with a toast. The exports then run one after another through
     * prepareSelectedMedia.
     */
    private void forwardSelectedMessages() {
        if (preparingSelection || mediaActionBusy || !isCurrentConversation() || hostFragment == null) return;
        ArrayList<JSONObject> selected = new ArrayList<>();
        ArrayList<View> cards = new ArrayList<>();
        for (JSONObject message : messages) {
            if (!matchesGame(message) || !selectedMessageIds.contains(message.optLong(StringDecoder._se_v1("").intern()))) continue;
            View card = messageCards.get(message.optLong(StringDecoder._se_v1("").intern()));
            if (card == null) {
                Toast.makeText(getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            selected.add(message);
            cards.add(card);
        }
        if (selected.isEmpty()) return;
        preparingSelection = true;
        showSelectionBar();
        prepareSelectedMedia(selected, cards, new ArrayList<>(), selectionGeneration);
    }

    /**
     * Exports one message per call and recurses from the ready callback, because mediaActionBusy
     * lets only one prepareMedia run at a time. Each step first re-checks the selection, and once
     * every message has a file the forward chooser opens. A changed selection of the same
     * generation shows a toast; a newer generation returns silently.
     */
    private void prepareSelectedMedia(ArrayList<JSONObject> selected, ArrayList<View> cards, ArrayList<File> files, int generation) {
        if (!selectionStillCurrent(selected, generation)) {
            if (generation != selectionGeneration) return;
            preparingSelection = false;
            if (isCurrentConversation() && selectingMessages) {
                Toast.makeText(getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            }
            showSelectionBar();
            return;
        }
        if (files.size() == selected.size()) {
            preparingSelection = false;
            showSelectionBar();
            showForwardChooser(files, selected, generation);
            return;
        }
        int index = files.size();
        prepareMedia(selected.get(index), cards.get(index),
                file -> onSelectedMediaReady(files, selected, cards, generation, file),
                () -> {
                    // A refused or failed export ends preparation, unless the selection has
                    // already moved to a newer generation, in which case the newer state is left
                    // alone.
                    if (generation != selectionGeneration || !isCurrentConversation() || !selectingMessages) return;
                    preparingSelection = false;
                    showSelectionBar();
                });
    }

    private void onSelectedMediaReady(ArrayList<File> files, ArrayList<JSONObject> selected,
                                      ArrayList<View> cards, int generation, File file) {
        files.add(file);
        prepareSelectedMedia(selected, cards, files, generation);
    }

    /**
     * Refused while exporting. Adding stops at SELECTION_LIMIT, and the stored JSON is taken from
     * the message with that id. A completed toggle bumps selectionGeneration and re-renders the
     * check marks.
     */
    private void toggleMessageSelection(long messageId) {
        if (preparingSelection) return;
        if (selectedMessageIds.remove(messageId)) {
            selectedMessageContent.remove(messageId);
        } else {
            if (selectedMessageIds.size() >= SELECTION_LIMIT) {
                Toast.makeText(getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            selectedMessageIds.add(messageId);
            for (JSONObject message : messages) {
                if (message.optLong(StringDecoder._se_v1("").intern()) == messageId) {
                    selectedMessageContent.put(messageId, message.toString());
                }
            }
        }
        selectionGeneration++;
        render(false);
    }

    /**
     * The selection still holds when the conversation is current and selection mode and generation
     * are unchanged. Each message must still be selected with the same JSON, present in messages
     * and visible under the filter, and no extra message may have been selected.
     */
    private boolean selectionStillCurrent(ArrayList<JSONObject> selected, int generation) {
        if (!isCurrentConversation() || !selectingMessages || selectionGeneration != generation) return false;
        for (JSONObject message : selected) {
            if (!selectedMessageIds.contains(message.optLong(StringDecoder._se_v1("").intern())) ||
                    !message.toString().equals(selectedMessageContent.get(
                            message.optLong(StringDecoder._se_v1("").intern()))) ||
                    !messages.contains(message) || !matchesGame(message)) return false;
        }
        return selectedMessageIds.size() == selected.size();
    }

    /**
     * The bar is built once and re-added to the host root whenever it has been detached. Its
     * height is at least 56 dp, or the conversation's bottom margin if that is larger. While
     * preparing, the count text changes and forward is disabled.
     */
    private void showSelectionBar() {
        if (!selectingMessages || hostFragment == null || !(hostFragment.getFragmentView() instanceof FrameLayout)) return;
        FrameLayout root = (FrameLayout) hostFragment.getFragmentView();
        if (selectionBar == null) {
            selectionBar = new FrameLayout(getContext());
            selectionBar.setTag(StringDecoder._se_v1("").intern());
            selectionBar.setBackgroundColor(0xffffffff);
            selectionBar.setClickable(true);
            TextView cancel = label(StringDecoder._se_v1("").intern(), 16, 0xff168acd);
            cancel.setGravity(Gravity.CENTER);
            cancel.setContentDescription(StringDecoder._se_v1("").intern());
            cancel.setOnClickListener(v -> cancelMessageSelection());
            selectionBar.addView(cancel, new FrameLayout.LayoutParams(dp(72), dp(56), Gravity.CENTER_VERTICAL | Gravity.LEFT));
            selectionCount = label("", 15, 0xff000000);
            selectionCount.setGravity(Gravity.CENTER);
            selectionBar.addView(selectionCount, new FrameLayout.LayoutParams(dp(136), dp(56), Gravity.CENTER));
            selectionForward = label(StringDecoder._se_v1("").intern(), 16, 0xff168acd);
            selectionForward.setGravity(Gravity.CENTER);
            selectionForward.setContentDescription(StringDecoder._se_v1("").intern());
            selectionForward.setOnClickListener(v -> forwardSelectedMessages());
            selectionBar.addView(selectionForward, new FrameLayout.LayoutParams(dp(72), dp(56), Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        }
        if (selectionBar.getParent() != root) {
            removeSelectionBar();
            int bottomInset = getLayoutParams() instanceof FrameLayout.LayoutParams ?
                    Math.max(dp(56), ((FrameLayout.LayoutParams) getLayoutParams()).bottomMargin) : dp(56);
            root.addView(selectionBar, new FrameLayout.LayoutParams(-1, bottomInset, Gravity.BOTTOM));
        }
        selectionBar.bringToFront();
        selectionCount.setText(preparingSelection ?
                StringDecoder._se_v1("").intern() :
                StringDecoder._se_v1("").intern() + selectedMessageIds.size() + StringDecoder._se_v1("").intern());
        selectionForward.setEnabled(!preparingSelection && !selectedMessageIds.isEmpty());
        selectionForward.setAlpha(selectionForward.isEnabled() ? 1 : 0.4f);
        if (latestButton != null) latestButton.setVisibility(GONE);
    }

    void cancelMessageSelection() {
        if (!selectingMessages) return;
        selectingMessages = false;
        preparingSelection = false;
        selectionGeneration++;
        selectedMessageIds.clear();
        selectedMessageContent.clear();
        removeSelectionBar();
        // Leaving selection brings back the latest button, shown only when the view is visible and
        // not at the bottom.
        if (latestButton != null) latestButton.setVisibility(isShown() && canScrollVertically(1) ? VISIBLE : GONE);
        if (!destroyed) render(false);
    }

    private void removeSelectionBar() {
        if (selectionBar != null && selectionBar.getParent() instanceof ViewGroup) {
            ((ViewGroup) selectionBar.getParent()).removeView(selectionBar);
        }
    }

    /**
     * Below API 29, saving needs the storage permission. When it is missing the permission is
     * requested and the save stops, so the user has to choose save again after granting it.
     */
    private void saveMedia(JSONObject message, View card) {
        if (hostFragment == null || hostFragment.getParentActivity() == null) return;
        Activity activity = hostFragment.getParentActivity();
        if (Build.VERSION.SDK_INT < 29) {
            String permission = StringDecoder._se_v1("").intern();
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{permission}, 6119);
                Toast.makeText(getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        prepareMedia(message, card, file -> onMediaSaved(activity, message, file));
    }

    /**
     * Reads only the image header to learn its MIME type, picks a matching extension with a
     * fallback and saves under a name built from the message id. The result toast is shown only if
     * the conversation is still current.
     */
    private void onMediaSaved(Activity activity, JSONObject message, File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        String mime = options.outMimeType == null ? StringDecoder._se_v1("").intern() : options.outMimeType;
        String extension = StringDecoder._se_v1("").intern().equals(mime) ? StringDecoder._se_v1("").intern() :
                StringDecoder._se_v1("").intern().equals(mime) ? StringDecoder._se_v1("").intern() :
                        StringDecoder._se_v1("").intern().equals(mime) ? StringDecoder._se_v1("").intern() :
                                StringDecoder._se_v1("").intern();
        MediaController.saveFile(file.getAbsolutePath(), activity, 0,
                StringDecoder._se_v1("").intern() + message.optLong(StringDecoder._se_v1("").intern()) + extension,
                mime, uri -> AndroidUtilities.runOnUIThread(() -> {
                    if (isCurrentConversation()) {
                        Toast.makeText(getContext(), uri == null ?
                                StringDecoder._se_v1("").intern() :
                                StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    /**
     * Messages without a draw card are favorited by id alone; draw cards are exported first, and
     * their image is sent inline.
     */
    private void favoriteMedia(JSONObject message, View card) {
        if (!isCurrentConversation() || mediaActionBusy) return;
        if (message.optJSONObject(StringDecoder._se_v1("").intern()) == null) {
            sendFavorite(message, null);
            return;
        }
        prepareMedia(message, card, file -> onFavoriteFileReady(message, file));
    }

    /**
     * Files over 786432 bytes (768 KiB) are refused. The rest are read fully and base64-encoded
     * with a fixed prefix on a background thread, then handed back on the UI thread.
     */
    private void onFavoriteFileReady(JSONObject message, File file) {
        Utilities.globalQueue.postRunnable(() -> {
            String encoded = null;
            try {
                if (file.length() > 786432L) {
                    throw new IOException(StringDecoder._se_v1("").intern());
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (FileInputStream input = new FileInputStream(file)) {
                    byte[] buffer = new byte[16384];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                }
                encoded = StringDecoder._se_v1("").intern() + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            } catch (Exception e) {
                FileLog.e(e);
            }
            String finalEncoded = encoded;
            AndroidUtilities.runOnUIThread(() -> {
                if (!isCurrentConversation()) return;
                if (finalEncoded == null) {
                    Toast.makeText(getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                } else {
                    sendFavorite(message, finalEncoded);
                }
            });
        });
    }

    /**
     * Success requires the response to confirm with this assistant key and message id. The toast
     * reports success, a generic failure or the server's error.
     */
    private void sendFavorite(JSONObject message, String image) {
        if (!isCurrentConversation() || mediaActionBusy) return;
        mediaActionBusy = true;
        long messageId = message.optLong(StringDecoder._se_v1("").intern());
        repository.saveAssistantMessageFavorite(assistantKey, messageId, image, (ok, error, response) -> {
            mediaActionBusy = false;
            if (!isCurrentConversation()) return;
            boolean success = ok && response != null && Boolean.TRUE.equals(response.opt(
                    StringDecoder._se_v1("").intern())) &&
                    assistantKey.equals(response.optString(StringDecoder._se_v1("").intern())) &&
                    response.optLong(StringDecoder._se_v1("").intern()) == messageId;
            Toast.makeText(getContext(), success ? StringDecoder._se_v1("").intern() :
                    ok || TextUtils.isEmpty(error) ? StringDecoder._se_v1("").intern() :
                    GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Pausing abandons an export in progress by bumping selectionGeneration and stops viewport
     * fills. Resuming reapplies the font size, fetches new messages for all but one assistant key,
     * marks visible rows read and checks whether older history is needed.
     */
    void setResumed(boolean value) {
        resumed = value;
        if (!value && preparingSelection) {
            preparingSelection = false;
            selectionGeneration++;
        }
        GatAssistantNotifications.setReading(account, assistantKey, this, value && isCurrentConversation());
        if (value && selectingMessages) showSelectionBar();
        if (value) {
            refreshMessageFontSize();
            if (!StringDecoder._se_v1("").intern().equals(assistantKey)) loadNew();
            post(this::acknowledgeVisibleMessages);
            scheduleHistoryViewportFill();
        } else {
            removeCallbacks(fillHistoryViewport);
        }
    }

    /**
     * Re-renders only when the font size setting differs from the one the last render applied, and
     * redraws the history popup's message at the new size.
     */
    private void refreshMessageFontSize() {
        if (!isCurrentConversation() ||
                appliedMessageFontSize == GatChatAppearanceSettings.getMessageFontSize(account)) return;
        render(!canScrollVertically(1));
        if (historyRows != null && historyMessage != null) {
            historyRows.removeAllViews();
            addMessage(historyMessage, historyRows);
        }
    }

    /**
     * Scans the rows that overlap the viewport for the largest id tag, then sends at most one read
     * request at a time. On a confirmation at or above the target it records the value, updates
     * notifications and calls itself again to cover rows seen while the request ran.
     */
    private void acknowledgeVisibleMessages() {
        if (!resumed || !isCurrentConversation() || !isAttachedToWindow() ||
                !isShown() || galleryItems != null) return;
        int bottom = getScrollY() + getHeight();
        for (int i = firstVisibleChildIndex(); i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child.getTop() >= bottom) break;
            if (!(child.getTag() instanceof Long) || child.getBottom() <= getScrollY() ||
                    child.getTop() >= getScrollY() + getHeight()) continue;
            visibleMaxId = Math.max(visibleMaxId, (Long) child.getTag());
        }
        if (readSaving || visibleMaxId <= readMaxId) return;
        readSaving = true;
        long target = visibleMaxId;
        repository.markAssistantRead(assistantKey, target, (ok, error, response) -> {
            readSaving = false;
            if (!isCurrentConversation()) return;
            String readKey = StringDecoder._se_v1("").intern();
            if (ok && response != null && assistantKey.equals(
                    response.optString(StringDecoder._se_v1("").intern())) &&
                    response.optLong(readKey) >= target) {
                readMaxId = response.optLong(readKey);
                GatAssistantNotifications.markRead(account, assistantKey, readMaxId);
                GatAssistantForeground.refresh();
                acknowledgeVisibleMessages();
            }
        });
    }

    /**
     * An unchanged name and badge skip the render.
     */
    void setIdentity(String displayName, String badge) {
        if (TextUtils.equals(name, displayName) && TextUtils.equals(badgeText, badge)) return;
        name = displayName;
        badgeText = badge;
        render(false);
    }

    /**
     * Changing the filter ends selection and resets the history popup. For one assistant key, a
     * newly selected game restarts automatic polling. When nothing matches yet and older pages
     * exist, an older page is loaded.
     */
    void setGameFilter(String game) {
        if (TextUtils.equals(gameFilter, game)) return;
        cancelMessageSelection();
        gameFilter = game;
        clearHistoryPanel();
        if (StringDecoder._se_v1("").intern().equals(assistantKey)
                && autoState.selectGame(game)) {
            autoError = "";
            pollAutomatic();
        }
        render(true);
        if (!hasVisibleMessages() && !nextOffset.isEmpty()) load(true);
    }

    void setAutoStateChanged(Runnable listener) {
        autoStateChanged = listener;
    }

    void setSelectionStarted(Runnable listener) {
        selectionStarted = listener;
    }

    /**
     * Asks autoState for the next request and returns when there is none. After each response, the
     * poll is rescheduled only while attached and only for one assistant key: 5 s later after a
     * current request, or at once when the request had been superseded.
     */
    private void pollAutomatic() {
        if (!isCurrentConversation()) return;
        GatAssistantAutoState.Request request = autoState.next();
        if (request == null) return;
        repository.assistantAuto(assistantKey, request.game, request.enabled, request.save, (ok, error, response) -> {
            if (!isCurrentConversation()) {
                autoState.complete(request, false, "", false);
                return;
            }
            boolean current = autoState.isCurrent(request);
            boolean wasEnabled = autoState.isEnabled(request.game);
            String currentGameError = response == null ? "" : response.optString(
                    StringDecoder._se_v1("").intern(), request.game);
            // The result is recorded even when stale, but the UI reacts only to the current
            // request. It clears or shows autoError, notifies the listener when the enabled state
            // flipped, and loads new messages after an accepted change.
            boolean accepted = autoState.complete(request, ok && response != null, currentGameError,
                    response != null && response.optBoolean(
                            StringDecoder._se_v1("").intern()));
            if (current) {
                if (accepted) {
                    if (!autoError.isEmpty()) {
                        autoError = "";
                        render(false);
                    }
                    if (wasEnabled != autoState.isEnabled(request.game) && autoStateChanged != null) {
                        autoStateChanged.run();
                    }
                    loadNew();
                    if (request.notify) {
                        Toast.makeText(getContext(), autoState.isEnabled(request.game) ?
                                StringDecoder._se_v1("").intern() :
                                StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (TextUtils.isEmpty(error) || ok) error = StringDecoder._se_v1("").intern();
                    if (!error.equals(autoError)) {
                        autoError = error;
                        render(false);
                    }
                    if (request.notify) {
                        Toast.makeText(getContext(), GatUserMessage.forDisplay(error,
                                StringDecoder._se_v1("").intern()), Toast.LENGTH_LONG).show();
                    }
                }
            }
            AndroidUtilities.cancelRunOnUIThread(autoPoll);
            if (isAttachedToWindow() && StringDecoder._se_v1("").intern().equals(assistantKey)) {
                // A current request waits 5000 ms before the next poll; a superseded one polls
                // again with no delay.
                AndroidUtilities.runOnUIThread(autoPoll, current ? 5000 : 0);
            }
        });
    }

    boolean isAutoEnabled(String game) {
        return autoState.isEnabled(game);
    }

    /**
     * Flips the state locally and polls, so the change is sent right away.
     */
    void toggleAuto(String game) {
        if (!isCurrentConversation()) return;
        autoState.toggle(game);
        pollAutomatic();
    }

    /**
     * Moves an existing gallery panel into the new host, or builds one if the gallery is open but
     * has no panel. Search focus is restored when it had been held.
     */
    void setGalleryHost(FrameLayout host) {
        if (galleryHost == host) return;
        boolean keepSearchFocus = gallerySearchFocused;
        if (galleryPanel != null && galleryPanel.getParent() instanceof ViewGroup) {
            ((ViewGroup) galleryPanel.getParent()).removeView(galleryPanel);
        }
        galleryHost = host;
        host.setVisibility(galleryItems == null ? GONE : VISIBLE);
        if (galleryItems == null) {
            removeGalleryPanel();
        } else if (galleryPanel != null) {
            host.addView(galleryPanel, new FrameLayout.LayoutParams(-1, -1));
            if (keepSearchFocus) gallerySearch.requestFocus();
        } else {
            buildGallery();
        }
    }

    void setGalleryStateListener(Runnable listener) {
        galleryStateListener = listener;
    }

    /**
     * A call made while loading only switches tabs. Otherwise cached items are shown at once while
     * a fresh list is fetched, and galleryGeneration discards responses from earlier opens or from
     * a close in between.
     */
    void showGallery(boolean value) {
        favoritesOnly = value;
        if (galleryLoading) {
            renderGallery();
            return;
        }
        galleryLoading = true;
        galleryError = "";
        // A non-null array opens the gallery, so even without a cache the panel appears with its
        // loading status.
        setGalleryItems(galleryCache == null ? new JSONArray() : galleryCache);
        renderGallery();
        int generation = ++galleryGeneration;
        repository.assistantGallery(assistantKey, false, "", false, (ok, error, response) -> {
            if (!isCurrentConversation() || generation != galleryGeneration) return;
            galleryLoading = false;
            if (ok && response != null) {
                String itemsKey = StringDecoder._se_v1("").intern();
                if (response.optJSONArray(itemsKey) != null) {
                    galleryCache = response.optJSONArray(itemsKey);
                    setGalleryItems(galleryCache);
                } else {
                    galleryError = TextUtils.isEmpty(error) ?
                            StringDecoder._se_v1("").intern() : error;
                }
            } else {
                galleryError = TextUtils.isEmpty(error) ?
                        StringDecoder._se_v1("").intern() : error;
            }
            renderGallery();
        });
    }

    /**
     * Bumping the generation discards any gallery response still in flight.
     */
    void closeGallery() {
        galleryGeneration++;
        setGalleryItems(null);
        render(false);
    }

    /**
     * Builds one of two layouts: inside the external host with centered tabs filling the host, or
     * inline at the end of content with a close row. The list filters items by the favorites tab
     * and by a substring match on the trimmed query, and is rebuilt on each keystroke.
     */
    private void buildGallery() {
        JSONArray items = galleryItems;
        boolean centerTabs = galleryHost != null;
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xffffffff);
        panel.setContentDescription(StringDecoder._se_v1("").intern());
        if (!centerTabs) panel.setPadding(dp(8), dp(8), dp(8), dp(8));
        ViewGroup tabsRow = centerTabs ? new FrameLayout(getContext()) : new LinearLayout(getContext());
        for (int i = 0; i < 2; i++) {
            boolean favorites = i == 1;
            TextView tab = label(favorites ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                    centerTabs ? 15 : 16, favoritesOnly == favorites ? 0xffffffff : 0xff001f86);
            tab.setGravity(Gravity.CENTER);
            if (centerTabs) {
                tab.setIncludeFontPadding(false);
                tab.setTypeface(AndroidUtilities.bold());
            }
            tab.setBackgroundResource(favoritesOnly == favorites ?
                    R.drawable.im_assistant_button_selected : R.drawable.im_assistant_button);
            tab.setOnClickListener(v -> showGallery(favorites));
            if (centerTabs) {
                FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(dp(74), dp(25.67f));
                layout.leftMargin = dp(favorites ? 209 : 65);
                layout.topMargin = dp(13.67f);
                tabsRow.addView(tab, layout);
            } else {
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dp(34), 1);
                layout.setMargins(dp(12), dp(8), dp(12), dp(8));
                tabsRow.addView(tab, layout);
            }
        }
        panel.addView(tabsRow, new LinearLayout.LayoutParams(-1, dp(centerTabs ? 48 : 50)));
        if (galleryLoading || !galleryError.isEmpty()) {
            TextView status = label(galleryLoading ?
                    galleryCache == null ? StringDecoder._se_v1("").intern() :
                            StringDecoder._se_v1("").intern() :
                    GatUserMessage.forDisplay(galleryError, StringDecoder._se_v1("").intern()) + StringDecoder._se_v1("").intern(), 12,
                    galleryLoading ? 0xff888888 : 0xff9c541a);
            status.setPadding(dp(6), dp(6), dp(6), dp(6));
            if (!galleryLoading) status.setOnClickListener(v -> showGallery(favoritesOnly));
            panel.addView(status);
        }
        EditText search = new EditText(getContext());
        search.setSingleLine(true);
        search.setHint(StringDecoder._se_v1("").intern());
        search.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 * layoutScale);
        gallerySearch = search;
        search.setOnFocusChangeListener((view, focused) -> {
            if (focused) gallerySearchFocused = true;
        });
        if (!centerTabs) search.setTextSize(13);
        LinearLayout.LayoutParams searchLayout = new LinearLayout.LayoutParams(-1, centerTabs ? dp(34) : -2);
        if (centerTabs) {
            searchLayout.leftMargin = searchLayout.rightMargin = dp(12.67f);
            search.setPadding(0, 0, 0, dp(3));
        }
        panel.addView(search, searchLayout);
        // The saved query is restored before the watcher is attached, so update runs once,
        // explicitly, further down.
        search.setText(galleryQuery);
        ScrollView scrollView = new ScrollView(getContext());
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);
        if (centerTabs) {
            scrollView.setPadding(dp(12.67f), dp(10), dp(12.67f), 0);
            panel.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            panel.addView(scrollView, new LinearLayout.LayoutParams(-1, dp(270)));
        }
        Runnable update = () -> {
            list.removeAllViews();
            String query = search.getText().toString().trim();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null || favoritesOnly && !item.optBoolean(StringDecoder._se_v1("").intern()) ||
                        !item.optString(StringDecoder._se_v1("").intern()).contains(query)) continue;
                LinearLayout row = new LinearLayout(getContext());
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView name = label(item.optString(StringDecoder._se_v1("").intern()), 14, 0xff001f86);
                name.setPadding(dp(6), dp(12), dp(6), dp(12));
                name.setOnClickListener(v -> send(StringDecoder._se_v1("").intern(), assistantKey,
                        Long.toString(item.optLong(StringDecoder._se_v1("").intern()))));
                row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
                TextView favorite = label(item.optBoolean(
                        StringDecoder._se_v1("").intern()) ? StringDecoder._se_v1("").intern() :
                        StringDecoder._se_v1("").intern(), 12, 0xff248b57);
                favorite.setPadding(dp(8), dp(12), dp(8), dp(12));
                // Toggling a favorite sends the inverse flag. On success the cache is dropped and
                // the gallery reloads if it is still open.
                favorite.setOnClickListener(v -> repository.assistantGallery(assistantKey,
                        !item.optBoolean(StringDecoder._se_v1("").intern()),
                        item.optString(StringDecoder._se_v1("").intern()), true, (ok, error, gallery) -> {
                            if (!isCurrentConversation()) return;
                            if (ok) {
                                galleryCache = null;
                                if (galleryItems != null) {
                                    galleryLoading = false;
                                    showGallery(favoritesOnly);
                                }
                            } else {
                                Toast.makeText(getContext(), GatUserMessage.forDisplay(error,
                                        StringDecoder._se_v1("").intern()), Toast.LENGTH_LONG).show();
                            }
                        }));
                row.addView(favorite);
                list.addView(row);
            }
            // The empty-list label appears only when a fetched list is cached, not while the first
            // load is pending.
            if (list.getChildCount() == 0 && galleryCache != null) {
                list.addView(label(favoritesOnly ? StringDecoder._se_v1("").intern() :
                        StringDecoder._se_v1("").intern(), 13, 0xff888888));
            }
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                galleryQuery = value.toString();
                update.run();
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        update.run();
        if (centerTabs) galleryHost.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        else {
            TextView close = label(StringDecoder._se_v1("").intern(), 13, 0xff888888);
            close.setPadding(0, dp(12), 0, dp(8));
            close.setOnClickListener(v -> closeGallery());
            panel.addView(close);
            content.addView(panel);
        }
        galleryPanel = panel;
    }

    /**
     * With a send queued, a full render is used, which rebuilds the panel as part of the content.
     * Otherwise only the panel is rebuilt, keeping search focus and cursor, and an inline gallery
     * is scrolled to the end.
     */
    private void renderGallery() {
        if (pending.current() != null) {
            render(true);
            return;
        }
        boolean keepSearchFocus = gallerySearchFocused;
        int searchCursor = gallerySearch == null ? 0 : gallerySearch.getSelectionStart();
        removeGalleryPanel();
        if (galleryHost != null) galleryHost.setVisibility(galleryItems == null ? GONE : VISIBLE);
        if (galleryItems != null) buildGallery();
        if (keepSearchFocus && gallerySearch != null) {
            gallerySearch.requestFocus();
            gallerySearch.setSelection(Math.max(0, Math.min(searchCursor, gallerySearch.length())));
        }
        if (galleryHost == null) post(() -> {
            if (isCurrentConversation()) fullScroll(FOCUS_DOWN);
        });
    }

    /**
     * Opening the gallery ends selection. The listener fires only on an open or close transition,
     * not when the item array is replaced.
     */
    private void setGalleryItems(JSONArray items) {
        if (items != null) cancelMessageSelection();
        boolean changed = galleryItems == null != (items == null);
        galleryItems = items;
        if (items == null) {
            galleryLoading = false;
            gallerySearchFocused = false;
        }
        if (changed && galleryStateListener != null) galleryStateListener.run();
    }

    private void removeGalleryPanel() {
        if (galleryPanel != null && galleryPanel.getParent() instanceof ViewGroup) {
            ((ViewGroup) galleryPanel.getParent()).removeView(galleryPanel);
        }
        galleryPanel = null;
        gallerySearch = null;
    }

    boolean isSelectingMessages() {
        return selectingMessages;
    }

    boolean isGalleryVisible() {
        return galleryItems != null;
    }

    boolean hasMediaOverlay() {
        return mediaOverlay != null;
    }

    /**
     * Takes the next queued message and returns when pending gives none. When the conversation is
     * no longer current, the queue is cleared; a result that pending.complete rejects is ignored.
     */
    private void submitPending() {
        if (!isCurrentConversation()) return;
        JSONObject message = pending.start();
        if (message == null) return;
        pendingError = "";
        render(true);
        int generation = historyGeneration;
        repository.sendAssistantMessage(message, (ok, error, response) -> {
            if (!isCurrentConversation()) {
                pending.clear();
                return;
            }
            String messageKey = StringDecoder._se_v1("").intern();
            boolean accepted = ok && response != null && response.optJSONObject(messageKey) != null;
            if (!pending.complete(message, accepted)) return;
            if (accepted) {
                // If history was reloaded since the send began, the returned message is fetched
                // through loadNew instead of being added directly.
                if (generation != historyGeneration) {
                    loadNew();
                    submitPending();
                    return;
                }
                JSONObject userMessage = response.optJSONObject(messageKey);
                if (ids.add(userMessage.optLong(StringDecoder._se_v1("").intern()))) messages.add(userMessage);
                applyRetention(response);
                render(true);
                // Success moves straight on to the next queued message. A failure stops the queue,
                // with pendingError shown in its status row until the user taps to retry.
                submitPending();
            } else {
                pendingError = TextUtils.isEmpty(error) ?
                        StringDecoder._se_v1("").intern() : error;
                render(true);
                Toast.makeText(getContext(), TextUtils.isEmpty(error) ?
                        StringDecoder._se_v1("").intern() :
                        GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern()), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fills the popup with the cached history result, or requests it; while a request is in flight
     * it only shows a waiting label. The result is added to the main list too, and
     * historyPanelGeneration discards answers that arrive after clearHistoryPanel.
     */
    void showHistory(FrameLayout popup, Runnable close) {
        ScrollView scroll = new ScrollView(getContext());
        scroll.setFillViewport(true);
        scroll.setTag(StringDecoder._se_v1("").intern());
        historyRows = new LinearLayout(getContext());
        historyRows.setOrientation(LinearLayout.VERTICAL);
        historyRows.setPadding(dp(13), 0, dp(13), dp(12));
        historyRows.setOnClickListener(v -> close.run());
        scroll.setOnClickListener(v -> close.run());
        scroll.addView(historyRows, new FrameLayout.LayoutParams(-1, -2));
        popup.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        if (historyMessage != null) {
            addMessage(historyMessage, historyRows);
            return;
        }
        TextView status = label(historyRequestBusy ? StringDecoder._se_v1("").intern() :
                StringDecoder._se_v1("").intern(), 13, 0xff001f86);
        historyRows.addView(status);
        if (historyRequestBusy) return;
        historyRequestBusy = true;
        int generation = historyPanelGeneration;
        JSONObject request = new JSONObject();
        // A pending operation id survives failed attempts, so a retry sends the same id.
        if (historyOperation.isEmpty()) historyOperation = UUID.randomUUID().toString();
        try {
            request.put(StringDecoder._se_v1("").intern(), assistantKey);
            request.put(StringDecoder._se_v1("").intern(), gameFilter.isEmpty() ? assistantKey : gameFilter);
            request.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            request.put(StringDecoder._se_v1("").intern(), historyOperation);
        } catch (Exception ignored) { }
        repository.sendAssistantMessage(request, (ok, error, response) -> {
            if (!isCurrentConversation() || generation != historyPanelGeneration) return;
            historyRequestBusy = false;
            JSONObject message = response == null ? null : response.optJSONObject(
                    StringDecoder._se_v1("").intern());
            if (ok && message != null) {
                historyMessage = message;
                historyOperation = "";
                // Added to messages only if its id is new, so the history answer also appears in
                // the main list.
                if (ids.add(message.optLong(StringDecoder._se_v1("").intern()))) messages.add(message);
                applyRetention(response);
                render(false);
                if (historyRows != null && historyRows.isAttachedToWindow()) {
                    historyRows.removeAllViews();
                    addMessage(message, historyRows);
                }
            } else if (historyRows != null && historyRows.isAttachedToWindow()) {
                historyRows.removeAllViews();
                TextView failure = label(TextUtils.isEmpty(error) ?
                        StringDecoder._se_v1("").intern() :
                        GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern()) + StringDecoder._se_v1("").intern(), 13, 0xff001f86);
                // historyRows sits in the scroll view, whose parent is the popup, so tapping the
                // failure clears the popup and starts over.
                FrameLayout popupRoot = (FrameLayout) historyRows.getParent().getParent();
                failure.setOnClickListener(v -> {
                    popupRoot.removeAllViews();
                    showHistory(popupRoot, close);
                });
                historyRows.addView(failure);
            }
        });
    }

    /**
     * Invalidates any pending history request and forgets the cached result, so the next
     * showHistory asks again with a new operation id.
     */
    private void clearHistoryPanel() {
        historyPanelGeneration++;
        historyRequestBusy = false;
        historyMessage = null;
        historyOperation = "";
    }

    /**
     * Rechecks validity and marks the forward as handled so it cannot run twice. It then sends
     * every exported file as high-quality media to each chosen dialog; forwards from selection
     * carry one extra parameter and end selection mode.
     */
    private void onForwardConfirmed(BooleanSupplier stillValid,
                            boolean[] handled,
                            ArrayList<MessagesStorage.TopicKey> target,
                            ArrayList<File> files,
                            ArrayList<JSONObject> selected,
                            boolean notify, int scheduleDate, int flags,
                            DialogsActivity dialogs) {
        if (!stillValid.getAsBoolean()) return;
        handled[0] = true;
        for (MessagesStorage.TopicKey key : target) {
            ArrayList<SendMessagesHelper.SendingMediaInfo> media = new ArrayList<>();
            for (File exported : files) {
                SendMessagesHelper.SendingMediaInfo item = new SendMessagesHelper.SendingMediaInfo();
                item.path = exported.getAbsolutePath();
                item.highQuality = true;
                if (selected != null) {
                    item.params = new HashMap<>();
                    item.params.put(StringDecoder._se_v1("").intern(),
                            StringDecoder._se_v1("").intern());
                }
                media.add(item);
            }
            SendMessagesHelper.prepareSendingMedia(AccountInstance.getInstance(account), media,
                    key.dialogId, null, null, null, null, false, false, null,
                    notify, scheduleDate, flags, 0, false, null, null, 0, 0,
                    false, 0, 0, null);
        }
        dialogs.finishFragment();
        if (selected != null) cancelMessageSelection();
        Toast.makeText(getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false, keeping the chooser open, while permissions are pending or a selection has
     * changed. When no target is a chat dialog, the send runs at once. If any target is a chat
     * dialog, GatForwardPermissions runs first with a preview message holding an empty photo, and
     * the send happens once it grants.
     */
    private boolean onForwardChooserDone(boolean[] handled, GatForwardPermissions[] permissions,
                                 ArrayList<JSONObject> selected, int generation,
                                 DialogsActivity dialogs,
                                 ArrayList<File> files,
                                 DialogsActivity fragment,
                                 ArrayList<MessagesStorage.TopicKey> topics,
                                 CharSequence message,
                                 boolean notify, boolean scheduled, int scheduleDate,
                                 int flags,
                                 TopicsFragment topicsFragment) {
        if (handled[0] || !isCurrentConversation() || topics == null || topics.isEmpty()) return false;
        if (permissions[0] != null && permissions[0].isPending()) return false;
        // An earlier permission check that is no longer pending is cancelled before a new one
        // starts.
        if (permissions[0] != null) permissions[0].cancel();
        if (selected != null && !selectionStillCurrent(selected, generation)) {
            Toast.makeText(getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        ArrayList<MessagesStorage.TopicKey> target = new ArrayList<>(topics);
        // The chooser's selection revision is captured now. If it changes before the send runs,
        // stillValid turns false and the send is dropped, as it is when the chooser has finished
        // or paused.
        long selectionRevision = dialogs.gatForwardSelectionRevision;
        BooleanSupplier stillValid = () -> !handled[0] &&
                isCurrentConversation() && dialogs.getParentActivity() != null &&
                !dialogs.isFinished && !dialogs.isPaused() &&
                dialogs.gatForwardSelectionRevision == selectionRevision &&
                (selected == null || selectionStillCurrent(selected, generation));
        Runnable send = () -> onForwardConfirmed(stillValid, handled, target, files,
                selected, scheduled, scheduleDate, flags, dialogs);
        boolean needsVisibleForwardConfirmation = false;
        for (MessagesStorage.TopicKey key : target) {
            if (DialogObject.isChatDialog(key.dialogId)) needsVisibleForwardConfirmation = true;
        }
        if (!needsVisibleForwardConfirmation) {
            send.run();
            return handled[0];
        }
        TLRPC.TL_message preview = new TLRPC.TL_message();
        preview.message = "";
        preview.from_id = new TLRPC.TL_peerUser();
        preview.from_id.user_id = userId;
        preview.peer_id = preview.from_id;
        preview.flags = 512;
        preview.media = new TLRPC.TL_messageMediaPhoto();
        preview.media.photo = new TLRPC.TL_photoEmpty();
        ArrayList<MessageObject> messages = new ArrayList<>();
        messages.add(new MessageObject(account, preview, false, false));
        permissions[0] = new GatForwardPermissions(dialogs, stillValid, target, messages,
                false, granted -> {
                    if (granted.consume()) send.run();
                });
        permissions[0].start();
        return false;
    }

    /**
     * setResumed(false) runs first to abandon exports and clear the reading state. destroyed is
     * set before cancelMessageSelection so that it skips its render, and queued sends, the overlay
     * and scheduled runnables are then dropped.
     */
    void destroy() {
        setResumed(false);
        destroyed = true;
        conversations.removeIf(reference -> reference.get() == null || reference.get() == this);
        cancelMessageSelection();
        pending.clear();
        dismissMediaOverlay();
        AndroidUtilities.cancelRunOnUIThread(autoPoll);
        AndroidUtilities.cancelRunOnUIThread(expirationCheck);
    }

    /**
     * For all but one assistant key, observes new assistant messages and connection changes,
     * starting with reconnectNeeded set if currently disconnected. The latest button is added in a
     * post, once the layout params exist, and re-added beside this view if it was detached.
     * Expired messages are pruned, and automatic polling starts after 1 s.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshMessageFontSize();
        if (!StringDecoder._se_v1("").intern().equals(assistantKey)) {
            NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.assistantMessageReceived);
            NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.didUpdateConnectionState);
            reconnectNeeded = ConnectionsManager.getInstance(account).getConnectionState() !=
                    ConnectionsManager.ConnectionStateConnected;
        }
        post(() -> {
            if (!(getParent() instanceof FrameLayout)) return;
            FrameLayout parent = (FrameLayout) getParent();
            int cardBottomMargin = ((FrameLayout.LayoutParams) getLayoutParams()).bottomMargin;
            if (latestButton == null) {
                latestButton = GatAssistantLatestButton.add(parent, this, cardBottomMargin, this::pinToBottomOnNextLayout);
            } else if (latestButton.getParent() == null) {
                FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) latestButton.getLayoutParams();
                buttonParams.bottomMargin = cardBottomMargin + AndroidUtilities.dp(12);
                parent.addView(latestButton, parent.indexOfChild(this) + 1, buttonParams);
                latestButton.setVisibility(isShown() && canScrollVertically(1) ? VISIBLE : GONE);
            }
            if (selectingMessages) showSelectionBar();
        });
        GatAssistantNotifications.setReading(account, assistantKey, this, resumed && isCurrentConversation());
        if (expireMessages()) render(false);
        scheduleExpiration();
        AndroidUtilities.runOnUIThread(autoPoll, 1000);
        post(this::acknowledgeVisibleMessages);
    }

    /**
     * Undoes the attach work: observers, the bar and button added to the parent, the reading state
     * and scheduled runnables.
     */
    @Override protected void onDetachedFromWindow() {
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.assistantMessageReceived);
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.didUpdateConnectionState);
        removeCallbacks(fillHistoryViewport);
        removeSelectionBar();
        if (latestButton != null && latestButton.getParent() instanceof ViewGroup) {
            ((ViewGroup) latestButton.getParent()).removeView(latestButton);
        }
        GatAssistantNotifications.setReading(account, assistantKey, this, false);
        AndroidUtilities.cancelRunOnUIThread(expirationCheck);
        AndroidUtilities.cancelRunOnUIThread(autoPoll);
        super.onDetachedFromWindow();
    }

    /**
     * Layout can move the scroll position. Marking it as restoring keeps the anchor, and restoring
     * the anchor after each layout keeps the reader's row in place as images resize.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        boolean wasRestoring = restoringScroll;
        restoringScroll = true;
        super.onLayout(changed, left, top, right, bottom);
        restoreReadingAnchor();
        restoringScroll = wasRestoring;
        scheduleHistoryViewportFill();
    }

    /**
     * Ignores other accounts and stale conversations. A message for this assistant key triggers
     * loadNew. After a disconnect, the next connected state bumps historyGeneration to discard
     * earlier requests, resets the load flags and fetches again.
     */
    @Override public void didReceivedNotification(int id, int accountId, Object... args) {
        if (accountId != account || !isCurrentConversation()) return;
        if (id == NotificationCenter.assistantMessageReceived) {
            if (args.length == 2 && assistantKey.equals(args[0]) && args[1] instanceof JSONObject) {
                loadNew();
            }
        } else if (id == NotificationCenter.didUpdateConnectionState) {
            if (ConnectionsManager.getInstance(account).getConnectionState() != ConnectionsManager.ConnectionStateConnected) {
                reconnectNeeded = true;
            } else if (reconnectNeeded) {
                reconnectNeeded = false;
                historyGeneration++;
                loadingOlder = false;
                loading = false;
                pollAutomatic();
                loadNew();
            }
        }
    }
}

/*
 * The main chat tab: a fixed system-messages row, an optional payment-messages row, then the
 * account's known users and groups, pinned first and the rest by latest activity. reloadRows
 * rebuilds everything from the messages controller plus per-account main-settings flags, and runs
 * on create, on resume, on each observed notification, and after a payment summary or
 * clear-history result. Pin, mute, recent-touch and guidance flags are written by static helpers
 * keyed by signed dialog id, where groups use the negated chat id, and read back while rows are
 * built. The QA setters inject data and keep the server fetch from replacing it.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class GatChatListActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate, MainTabsActivity.TabFragmentDelegate {

    /**
     * Keys are these prefixes plus a signed dialog id, so pinning group 42 writes
     * gat_chat_pinned_-42 and user 7 writes gat_chat_pinned_7.
     */
    private static final String KEY_PINNED = "gat_chat_pinned_";
    private static final String KEY_MUTED = "gat_chat_muted_";
    private static final String KEY_TOUCHED = "gat_chat_touched_";
    private static final String KEY_GUIDANCE = "gat_chat_guidance_";
    /**
     * Negative ids naming the two built-in rows; openRow and RowView.bind check them before
     * treating a row as a chat.
     */
    private static final int ROW_SYSTEM = -1;
    private static final int ROW_PAYMENT = -2;

    private static class Row {
        long dialogId;
        TLObject peer;
        String title;
        CharSequence message;
        int date;
        /**
         * Sort key: the message date, raised to the last time the row was opened from this list.
         */
        int order;
        int unread;
        boolean pinned;
        boolean muted;
        /**
         * Set when a group has stored first-entry guidance; it shows a counter badge without a
         * number.
         */
        boolean guidance;
    }

    private final ArrayList<Row> rows = new ArrayList<>();
    /**
     * QA display names by user id; a non-empty remark replaces the user's name as the row title.
     */
    private final LongSparseArray<String> remarks = new LongSparseArray<>();
    private GatPaymentMessageSummary paymentSummary;
    /**
     * Once QA data is set, onResume stops fetching the server summary so the injected one stays.
     */
    private boolean paymentSummaryForQa;
    private RecyclerListView listView;
    private TextView emptyView;
    private GatChatHistoryClearSession clearSession;

    public GatChatListActivity setPaymentSummaryForQa(JSONObject summary) {
        paymentSummary = GatPaymentMessageSummary.parse(summary);
        paymentSummaryForQa = true;
        reloadRows();
        return this;
    }

    public GatChatListActivity setRemarkRowsForQa(JSONArray rows) {
        remarks.clear();
        for (int a = 0; a < rows.length(); a++) {
            JSONObject row = rows.optJSONObject(a);
            // Rows without a positive target_user_id are dropped; a later row for the same user
            // replaces an earlier one.
            if (row != null && row.optLong("target_user_id") > 0) {
                remarks.put(row.optLong("target_user_id"), row.optString("remark"));
            }
        }
        reloadRows();
        return this;
    }

    public static void rememberPrivateChatPinned(int account, long userId, boolean pinned) {
        settings(account).edit().putBoolean(KEY_PINNED + userId, pinned).apply();
    }

    public static void rememberPrivateChatMuted(int account, long userId, boolean muted) {
        settings(account).edit().putBoolean(KEY_MUTED + userId, muted).apply();
    }

    public static void rememberGroupChatPinned(int account, long chatId, boolean pinned) {
        settings(account).edit().putBoolean(KEY_PINNED + -chatId, pinned).apply();
    }

    public static void rememberGroupChatMuted(int account, long chatId, boolean muted) {
        settings(account).edit().putBoolean(KEY_MUTED + -chatId, muted).apply();
    }

    public static void rememberRecentlyTouchedPrivatePeer(int account, long userId) {
        // Stored as whole seconds in an int, which reloadRows reads back as a sort key.
        settings(account).edit().putInt(KEY_TOUCHED + userId, (int) (System.currentTimeMillis() / 1000)).apply();
    }

    public static void rememberRecentlyTouchedGroupPeer(int account, long chatId) {
        settings(account).edit().putInt(KEY_TOUCHED + -chatId, (int) (System.currentTimeMillis() / 1000)).apply();
    }

    public static void forgetGroupChatGuidance(int account, long chatId) {
        settings(account).edit().remove(KEY_GUIDANCE + -chatId).apply();
    }

    public static void syncGroupChatFirstEntryGuidance(int account, long chatId, JSONObject guidance) {
        // Null or empty guidance removes the flag; any non-empty object only sets it, and its
        // content is not kept.
        if (guidance == null || guidance.length() == 0) {
            forgetGroupChatGuidance(account, chatId);
        } else {
            settings(account).edit().putBoolean(KEY_GUIDANCE + -chatId, true).apply();
        }
    }

    /**
     * dialogId is signed: a user id as is, a group as its negated chat id.
     */
    static boolean isMuted(int account, long dialogId) {
        return settings(account).getBoolean(KEY_MUTED + dialogId, false);
    }

    private static SharedPreferences settings(int account) {
        return MessagesController.getMainSettings(account);
    }

    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().addObserver(this, NotificationCenter.didReceiveNewMessages);
        getNotificationCenter().addObserver(this, NotificationCenter.messagesRead);
        getMessagesController().loadDialogs(0, 0, 100, true);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().removeObserver(this, NotificationCenter.didReceiveNewMessages);
        getNotificationCenter().removeObserver(this, NotificationCenter.messagesRead);
        // Cancels a clear-history session still running when the screen goes away.
        if (clearSession != null) {
            clearSession.cancel();
        }
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        // The action bar isn't added, since the screen draws its own header image, logo and menu.
        actionBar.setAddToContainer(false);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);

        ImageView topBg = new ImageView(context);
        topBg.setImageResource(R.drawable.im_main_top_bg);
        topBg.setScaleType(ImageView.ScaleType.FIT_XY);
        root.addView(topBg, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 84.67f));
        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.im_main_center_logo);
        root.addView(logo, LayoutHelper.createFrame(35.67f, 35.67f, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 44.67f, 0, 0));
        ImageView menu = new ImageView(context);
        menu.setImageResource(R.drawable.im_chat_list_s1_048);
        menu.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        menu.setContentDescription(LocaleController.getString(R.string.ClearHistory));
        menu.setOnClickListener(v -> showMenu(context));
        root.addView(menu, LayoutHelper.createFrame(40, 40, Gravity.TOP | Gravity.RIGHT, 0, 42, 8, 0));

        listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setClipToPadding(false);
        // Bottom padding keeps the last row clear of the tab bar; with clipToPadding off, rows
        // still scroll under it.
        listView.setPadding(0, 0, 0, GatBottomTabBar.getContentBottomReservePx(AndroidUtilities.navigationBarHeight));
        listView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerListView.Holder(new RowView(parent.getContext()));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Row row = rows.get(position);
                ((RowView) holder.itemView).bind(row);
                // The listener captures this bind's Row object, so a tap opens the row that was
                // shown.
                holder.itemView.setOnClickListener(v -> openRow(row));
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        });
        // The list starts below the 84.67dp header.
        root.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, 84.67f, 0, 0));

        emptyView = new TextView(context);
        emptyView.setText(LocaleController.getString(R.string.NoChats));
        emptyView.setTextSize(15);
        emptyView.setTextColor(Theme.getColor(Theme.key_emptyListPlaceholder));
        root.addView(emptyView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));

        fragmentView = root;
        reloadRows();
        return fragmentView;
    }

    private void reloadRows() {
        // The system row is added on every rebuild, so the list always has at least one row even
        // while emptyView shows.
        rows.clear();
        Row system = new Row();
        system.dialogId = ROW_SYSTEM;
        system.title = LocaleController.getString(R.string.SystemMessages);
        rows.add(system);
        if (paymentSummary != null) {
            Row payment = new Row();
            payment.dialogId = ROW_PAYMENT;
            payment.title = LocaleController.getString(R.string.PaymentMessages);
            payment.message = paymentSummary.preview;
            payment.unread = paymentSummary.unreadCount;
            payment.muted = paymentSummary.noDisturb;
            rows.add(payment);
        }
        MessagesController controller = getMessagesController();
        SharedPreferences settings = settings(currentAccount);
        ArrayList<Row> dialogs = new ArrayList<>();
        LongSparseArray<Row> byId = new LongSparseArray<>();
        // Dialogs whose peer isn't loaded yet are dropped by dialogRow and come back on a later
        // rebuild.
        for (TLRPC.Dialog dialog : controller.getAllDialogs()) {
            Row row = dialogRow(dialog.id, settings);
            if (row == null) {
                continue;
            }
            ArrayList<MessageObject> messages = controller.dialogMessage.get(dialog.id);
            if (messages != null && !messages.isEmpty()) {
                row.message = messages.get(0).messageText;
                row.date = messages.get(0).messageOwner.date;
            }
            // The dialog's own last message date wins when newer than the cached message, so a row
            // without a cached message still gets a time.
            row.date = Math.max(row.date, dialog.last_message_date);
            row.order = row.date;
            // A dialog marked unread without a count still shows 1.
            row.unread = Math.max(dialog.unread_count, dialog.unread_mark ? 1 : 0);
            dialogs.add(row);
            byId.put(dialog.id, row);
        }
        // Each touched entry can lift a row's order to the time it was last opened, and can add a
        // dialog missing from the controller's list as long as its peer is known.
        for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
            if (!entry.getKey().startsWith(KEY_TOUCHED) || !(entry.getValue() instanceof Integer)) {
                continue;
            }
            // The key suffix is the signed dialog id, so gat_chat_touched_-42 names group 42.
            long dialogId = Long.parseLong(entry.getKey().substring(KEY_TOUCHED.length()));
            Row row = byId.get(dialogId);
            if (row == null && (row = dialogRow(dialogId, settings)) != null) {
                dialogs.add(row);
                byId.put(dialogId, row);
            }
            if (row != null) {
                row.order = Math.max(row.order, (Integer) entry.getValue());
            }
        }
        // Pinned rows first; within each group larger order first, so unpinned rows with order 100
        // and 200 sort as 200 then 100, after every pinned row.
        Collections.sort(dialogs, (a, b) -> a.pinned != b.pinned ? (a.pinned ? -1 : 1) : Integer.compare(b.order, a.order));
        rows.addAll(dialogs);
        if (listView != null) {
            listView.getAdapter().notifyDataSetChanged();
            // Only dialog rows decide the empty text; the built-in rows stay visible above it.
            emptyView.setVisibility(dialogs.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private Row dialogRow(long dialogId, SharedPreferences settings) {
        Row row = new Row();
        row.dialogId = dialogId;
        // Positive ids are users and negative ids are groups looked up by the negated id; a
        // missing peer yields no row.
        if (dialogId > 0) {
            TLRPC.User user = getMessagesController().getUser(dialogId);
            if (user == null) {
                return null;
            }
            String remark = remarks.get(dialogId);
            row.peer = user;
            row.title = TextUtils.isEmpty(remark) ? UserObject.getUserName(user) : remark;
        } else {
            TLRPC.Chat chat = getMessagesController().getChat(-dialogId);
            if (chat == null) {
                return null;
            }
            row.peer = chat;
            row.title = chat.title;
            // Only whether the guidance key exists counts, not its value.
            row.guidance = settings.contains(KEY_GUIDANCE + dialogId);
        }
        row.pinned = settings.getBoolean(KEY_PINNED + dialogId, false);
        row.muted = settings.getBoolean(KEY_MUTED + dialogId, false);
        return row;
    }

    private void openRow(Row row) {
        if (row.dialogId == ROW_SYSTEM) {
            presentFragment(new GatSystemMessagesActivity());
        } else if (row.dialogId == ROW_PAYMENT) {
            presentFragment(new GatPaymentActivity());
        } else if (row.dialogId > 0) {
            TLRPC.User user = (TLRPC.User) row.peer;
            // Recording the open time moves this row up on the next rebuild.
            rememberRecentlyTouchedPrivatePeer(currentAccount, user.id);
            GatNativeChat.openPrivate(this, user.id, GatDisplayUid.value(user.username), UserObject.getUserName(user), remarks.get(user.id, ""));
        } else if (row.dialogId < ROW_PAYMENT) {
            TLRPC.Chat chat = (TLRPC.Chat) row.peer;
            rememberRecentlyTouchedGroupPeer(currentAccount, chat.id);
            // Opening a group clears its guidance flag, which removes the badge.
            forgetGroupChatGuidance(currentAccount, chat.id);
            GatNativeChat.openGroup(this, String.valueOf(chat.id), chat.id, chat.title);
        }
    }

    private void showMenu(Context context) {
        String clear = LocaleController.getString(R.string.ClearHistory);
        CharSequence[] items = {clear, LocaleController.getString(R.string.NumberHelper), LocaleController.getString(R.string.LotteryAssistant)};
        showDialog(new AlertDialog.Builder(context).setItems(items, (dialog, which) -> {
            // Item 0 is clear history, which asks for confirmation first; items 1 and 2 open the
            // number picker and the saved game's assistant.
            if (which == 1) {
                presentFragment(new GatNumberPickerActivity());
            } else if (which == 2) {
                presentFragment(GatYataiAssistantActivity.forSavedGame());
            } else {
                showDialog(new AlertDialog.Builder(context)
                        .setTitle(clear)
                        .setMessage(LocaleController.getString(R.string.ClearHistoryConfirm))
                        .setPositiveButton(clear, (confirm, button) -> clearHistory(context))
                        .setNegativeButton(context.getString(android.R.string.cancel), null)
                        .create());
            }
        }).create());
    }

    private void clearHistory(Context context) {
        // Only one clear runs at a time; a request while one is pending is ignored.
        if (clearSession != null) {
            return;
        }
        clearSession = new GatChatHistoryClearSession(currentAccount, (success, message) -> {
            // The session is dropped first so another clear can start; a server message is shown
            // if present, otherwise the localized success or failure text.
            clearSession = null;
            String fallback = LocaleController.getString(success ? R.string.ClearHistoryDone : R.string.ClearHistoryFailed);
            Toast.makeText(context, TextUtils.isEmpty(message) ? fallback : message, Toast.LENGTH_SHORT).show();
            reloadRows();
        });
        clearSession.start();
    }

    void scrollToNextUnread() {
        if (listView == null || rows.isEmpty()) {
            return;
        }
        View first = listView.getChildCount() > 0 ? listView.getChildAt(0) : null;
        // The search begins just after the first visible row and wraps: with 10 rows and row 3 at
        // the top, rows 4 to 9 are checked, then 0 to 3.
        int from = first == null ? 0 : listView.getChildAdapterPosition(first) + 1;
        for (int a = 0; a < rows.size(); a++) {
            int position = (from + a) % rows.size();
            // Muted rows with unread messages are passed over.
            if (rows.get(position).unread > 0 && !rows.get(position).muted) {
                ((LinearLayoutManager) listView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
                return;
            }
        }
    }

    @Override
    public void onParentScrollToTop() {
        if (listView != null) {
            listView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadRows();
        // The summary is fetched on each resume; the callback drops it if QA data arrived
        // meanwhile or the screen has finished.
        if (!paymentSummaryForQa) {
            GatProtocolRepository.call(currentAccount, GatProtocolActions.GET_PAYMENT_MESSAGE_SUMMARY, null, (ok, error, data) -> {
                if (ok && !paymentSummaryForQa && !isFinished) {
                    paymentSummary = GatPaymentMessageSummary.parse(data);
                    reloadRows();
                }
            });
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Every observed notification triggers a full rebuild, whatever its id or account.
        reloadRows();
    }

    private class RowView extends FrameLayout {
        private final BackupImageView avatar;
        private final TextView name;
        private final TextView message;
        private final TextView time;
        private final TextView counter;

        RowView(Context context) {
            super(context);
            // Each row has a fixed height of dp(72).
            setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, AndroidUtilities.dp(72)));
            avatar = new BackupImageView(context);
            avatar.setRoundRadius(AndroidUtilities.dp(25));
            addView(avatar, LayoutHelper.createFrame(50, 50, Gravity.LEFT | Gravity.CENTER_VERTICAL, 14, 0, 0, 0));
            name = text(context, 16, Theme.key_windowBackgroundWhiteBlackText);
            name.setTypeface(AndroidUtilities.bold());
            addView(name, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 76, 12, 70, 0));
            message = text(context, 14, Theme.key_windowBackgroundWhiteGrayText2);
            addView(message, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 76, 38, 50, 0));
            time = text(context, 12, Theme.key_windowBackgroundWhiteGrayText3);
            addView(time, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT, 0, 14, 14, 0));
            counter = text(context, 12, Theme.key_windowBackgroundWhite);
            counter.setTextColor(Color.WHITE);
            counter.setGravity(Gravity.CENTER);
            counter.setMinWidth(AndroidUtilities.dp(22));
            counter.setPadding(AndroidUtilities.dp(6), 0, AndroidUtilities.dp(6), 0);
            addView(counter, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 22, Gravity.TOP | Gravity.RIGHT, 0, 38, 14, 0));
        }

        private TextView text(Context context, int size, int colorKey) {
            TextView view = new TextView(context);
            view.setTextSize(size);
            view.setTextColor(Theme.getColor(colorKey));
            view.setSingleLine(true);
            view.setEllipsize(TextUtils.TruncateAt.END);
            return view;
        }

        void bind(Row row) {
            // Pinned rows get a light gray background.
            setBackgroundColor(row.pinned ? 0xfff4f5f7 : Color.WHITE);
            if (row.peer != null) {
                AvatarDrawable drawable = new AvatarDrawable();
                drawable.setInfo(currentAccount, row.peer);
                avatar.getImageReceiver().setCurrentAccount(currentAccount);
                avatar.setForUserOrChat(row.peer, drawable);
            } else {
                // Built-in rows have no peer and show a bell for system messages or a wallet for
                // payments.
                avatar.getImageReceiver().setImageBitmap(getContext().getDrawable(row.dialogId == ROW_SYSTEM ? R.drawable.im_chat_system_bell : R.drawable.im_payment_wallet_icon));
            }
            name.setText(row.title);
            message.setText(row.message);
            time.setText(row.date > 0 ? LocaleController.stringForMessageListDate(row.date) : null);
            // A guidance-only row shows the badge with empty text; with unread messages the number
            // is shown, capped at 999.
            int count = row.unread > 0 ? row.unread : row.guidance ? 1 : 0;
            counter.setVisibility(count > 0 ? VISIBLE : GONE);
            counter.setText(row.unread > 0 ? String.valueOf(Math.min(row.unread, 999)) : "");
            // Muted rows use the theme's muted counter color, other rows a fixed red.
            counter.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(11), row.muted ? Theme.getColor(Theme.key_chats_unreadCounterMuted) : 0xffff3b30));
        }
    }
}

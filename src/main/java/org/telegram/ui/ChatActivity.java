/*
 * Hosts one conversation screen. onFragmentCreate turns the peer id from the arguments into a
 * signed dialog id, registers three message notifications and asks for history. createView then
 * builds the message list, a reply strip, an input bar and a hidden emoji panel. Loaded and newly
 * received messages both pass through addMessages, which filters them, merges them by id into the
 * ascending messages list, refreshes the list and marks incoming messages read. Long presses and
 * avatar taps reach cellDelegate, which opens the message options, the member menu or the photo
 * viewer; a chosen reply is held in replyTo until the next text or photo send. Observers, the
 * emoji helper, the member menu and the count request are released in onFragmentDestroy.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.GatBlockedUsers;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.support.LongSparseIntArray;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

import java.util.ArrayList;
import java.util.HashSet;

/** The native conversation of one dialog (a user, or a group as -chatId): history, sending, replies, forwards, deletes. */
public class ChatActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Request code that tells a picked photo apart from results handled by personalEmoji in
     * onActivityResultFragment.
     */
    private static final int PICK_PHOTO = 6411;

    /**
     * Positive for a user and the negated chat id for a group; 0 means not yet resolved, and
     * isGroup and every group call rely on this sign.
     */
    private long dialogId;
    /**
     * The raw id read from the arguments, whose sign is only decided in onFragmentCreate.
     */
    private long peerId;
    /**
     * May stay empty, in which case memberParams sends the plain chat id as the group id.
     */
    String groupKey = "";
    /**
     * Lets the fragment exist without a dialog and skips history, full chat, muted list and online
     * count requests.
     */
    boolean previewOnly;
    private final GatNativeChat nativeChat = new GatNativeChat(this);
    private final GatMemberAvatarMenu memberMenu = new GatMemberAvatarMenu();
    /**
     * Kept in ascending id order by addMessages; adapter positions index it directly, so any
     * removal must also notify the adapter.
     */
    final ArrayList<MessageObject> messages = new ArrayList<>();
    /**
     * Filled by loadMutedMembers and only shrunk by a successful unmute in moderateMember; it is
     * never cleared as a whole.
     */
    private final HashSet<Long> mutedMembers = new HashSet<>();
    private GatPersonalEmoji personalEmoji;
    private RecyclerListView listView;
    private EditText input;
    private TextView replyView;
    private FrameLayout emojiHolder;
    private MessageObject replyTo;
    /**
     * Highest incoming id already sent in a read request, so markRead does not send the same or a
     * lower id twice.
     */
    private int readMaxId;
    private TextView countsView;
    /**
     * Only set for groups outside preview mode; running it stops the online count request.
     */
    private Runnable cancelCounts;

    // The openers put the peer's id as the one long argument; whether it is a user or a group is known once the account is.
    public ChatActivity(Bundle args) {
        // Substituting an empty Bundle keeps arguments non-null for the key loop below.
        super(args != null ? args : new Bundle());
        // Every Long-valued argument overwrites peerId, so if several are present the one the key
        // set yields last wins.
        for (String key : arguments.keySet()) {
            if (arguments.get(key) instanceof Long) {
                peerId = arguments.getLong(key);
            }
        }
    }

    /**
     * Meant to be called before onFragmentCreate; a non-zero value there skips the peerId
     * resolution entirely.
     */
    void setDialogId(long dialogId) {
        this.dialogId = dialogId;
    }

    public long getDialogId() {
        return dialogId;
    }

    public boolean isPeerNoForwards() {
        // Reads only the dialog's cached top message, so this returns false when nothing is cached
        // yet.
        ArrayList<MessageObject> top = getMessagesController().dialogMessage.get(dialogId);
        return top != null && !top.isEmpty() && top.get(0).messageOwner.noforwards;
    }

    public GatNativeChat getGatNativeChat() {
        return nativeChat;
    }

    protected String title() {
        if (DialogObject.isUserDialog(dialogId)) {
            return UserObject.getUserName(getMessagesController().getUser(dialogId));
        }
        // A group whose chat is not cached yet gets an empty title rather than null.
        TLRPC.Chat chat = getMessagesController().getChat(-dialogId);
        return chat != null && chat.title != null ? chat.title : "";
    }

    private boolean isGroup() {
        return DialogObject.isChatDialog(dialogId);
    }

    private void openInfo() {
        if (isGroup()) {
            presentFragment(new GatGroupInfoActivity().setGroupContext(groupKey, -dialogId, title()));
        } else if (dialogId != 0) {
            presentFragment(new GatPersonalInfoActivity(GatPersonalInfoActivity.MODE_MEMBER_VIEW_MEMBER, dialogId));
        }
    }

    private void showCounts() {
        // The member count prefers the snapshot, then the cached participant count, then 0, with
        // negative values meaning unknown. For example, snapshot members -1, participants 120 and
        // online 8 show "120 / 8"; with online -1 they show "120"; a hidden flag or 0 members
        // leave the view empty.
        GatGroupHeaderCounts.Snapshot counts = GatGroupHeaderCounts.peek(currentAccount, -dialogId);
        TLRPC.Chat chat = getMessagesController().getChat(-dialogId);
        int members = counts.memberCount >= 0 ? counts.memberCount : chat != null ? chat.participants_count : 0;
        boolean hidden = Boolean.TRUE.equals(counts.hidden);
        countsView.setText(hidden || members <= 0 ? "" : counts.onlineCount >= 0 ? members + " / " + counts.onlineCount : String.valueOf(members));
    }

    @Override
    public boolean onFragmentCreate() {
        if (dialogId == 0 && peerId > 0) {
            // Only an id whose chat is already cached becomes a group, stored negated so peer 777
            // becomes dialog -777; any other id is taken as a user.
            dialogId = getMessagesController().getChat(peerId) != null ? -peerId : peerId;
        }
        // Returning false here refuses creation before any observer is added, so nothing is left
        // registered.
        if (dialogId == 0 && !previewOnly) {
            return false;
        }
        // Observers are added before history is requested so the load result reaches
        // didReceivedNotification.
        getNotificationCenter().addObserver(this, NotificationCenter.messagesDidLoad);
        getNotificationCenter().addObserver(this, NotificationCenter.didReceiveNewMessages);
        getNotificationCenter().addObserver(this, NotificationCenter.messagesRead);
        // Created here because createView builds its panel and onActivityResultFragment consults
        // it, both of which run later.
        personalEmoji = new GatPersonalEmoji(this);
        if (!previewOnly) {
            loadHistory();
            if (isGroup()) {
                getMessagesController().loadFullChat(-dialogId, classGuid, false);
                loadMutedMembers();
            }
        }
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.messagesDidLoad);
        getNotificationCenter().removeObserver(this, NotificationCenter.didReceiveNewMessages);
        getNotificationCenter().removeObserver(this, NotificationCenter.messagesRead);
        personalEmoji.destroy();
        memberMenu.dismiss();
        if (cancelCounts != null) {
            cancelCounts.run();
        }
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(title());
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back button's id.
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        actionBar.setOnClickListener(v -> openInfo());
        if (isGroup()) {
            countsView = new TextView(context);
            countsView.setTextSize(12);
            countsView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
            // Sits at the action bar's bottom left, 72dp in, under the title.
            actionBar.addView(countsView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT, 72, 0, 0, 4));
            if (!previewOnly) {
                // Each online count update redraws through showCounts; the direct call after it
                // shows whatever snapshot is cached right now.
                cancelCounts = GatGroupHeaderCounts.requestOnlineCount(currentAccount, -dialogId, online -> showCounts());
            }
            showCounts();
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        listView = new RecyclerListView(context);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        // Stacking from the end keeps the newest messages, the last in the list, against the input
        // bar.
        manager.setStackFromEnd(true);
        listView.setLayoutManager(manager);
        listView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ChatMessageCell cell = new ChatMessageCell(parent.getContext(), currentAccount);
                cell.isChat = isGroup();
                cell.setDelegate(cellDelegate);
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerListView.Holder(cell);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((ChatMessageCell) holder.itemView).setMessageObject(messages.get(position), null, false, false, position == 0, position == messages.size() - 1);
            }

            @Override
            public int getItemCount() {
                return messages.size();
            }
        });
        // A zero height with weight 1 lets the list take all space left over by the reply strip,
        // the input bar and the emoji panel.
        layout.addView(listView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));

        replyView = new TextView(context);
        replyView.setSingleLine(true);
        replyView.setEllipsize(TextUtils.TruncateAt.END);
        replyView.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(6), AndroidUtilities.dp(12), AndroidUtilities.dp(6));
        replyView.setTextColor(Theme.getColor(Theme.key_chat_messageLinkIn));
        replyView.setVisibility(View.GONE);
        // Tapping the reply preview cancels the reply.
        replyView.setOnClickListener(v -> setReplyTo(null));
        layout.addView(replyView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(button(context, R.drawable.im_chat_more_camera, v -> pickPhoto()), LayoutHelper.createLinear(44, 44));
        bar.addView(button(context, R.drawable.im_chat_emoji_icon, v -> toggleEmoji()), LayoutHelper.createLinear(44, 44));
        if (isGroup()) {
            bar.addView(button(context, R.drawable.im_chat_more_redpacket, v -> openRedPacket()), LayoutHelper.createLinear(44, 44));
            // The transfer screen is not opened directly but handed to the real-name gate as the
            // action to run.
            bar.addView(button(context, R.drawable.im_chat_more_transfer, v -> GatRealNameGate.requireApproved(this, this::openTransfer)), LayoutHelper.createLinear(44, 44));
        }
        input = new EditText(context);
        input.setMaxLines(4);
        bar.addView(input, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
        // The back icon turned 180 degrees serves as the send arrow.
        ImageView send = button(context, R.drawable.ic_ab_back, v -> sendText());
        send.setRotation(180);
        bar.addView(send, LayoutHelper.createLinear(44, 44));
        layout.addView(bar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        emojiHolder = new FrameLayout(context);
        emojiHolder.setVisibility(View.GONE);
        emojiHolder.addView(personalEmoji.createPanel(context), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // Fixed at 240dp tall, hidden until toggleEmoji or showPersonalEmoji reveals it.
        layout.addView(emojiHolder, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 240));
        fragmentView = layout;
        return layout;
    }

    /**
     * 8dp of padding on each side inside the 44dp slots leaves a 28dp icon area.
     */
    private static ImageView button(Context context, int icon, View.OnClickListener listener) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        view.setImageResource(icon);
        view.setOnClickListener(listener);
        return view;
    }

    private final ChatMessageCell.ChatMessageCellDelegate cellDelegate = new ChatMessageCell.ChatMessageCellDelegate() {
        @Override
        public boolean canPerformActions() {
            return true;
        }

        @Override
        public void didLongPress(ChatMessageCell cell, float x, float y) {
            showMessageOptions(cell);
        }

        @Override
        public void didPressImage(ChatMessageCell cell, float x, float y, boolean fullPreview) {
            // A detached cell has no adapter position (-1), so the range check keeps the lookup
            // inside messages.
            int index = listView.getChildAdapterPosition(cell);
            if (index >= 0 && index < messages.size()) {
                PhotoViewer.getInstance().setParentActivity(ChatActivity.this);
                PhotoViewer.getInstance().openPhoto(messages.get(index), dialogId, 0, 0, new PhotoViewer.EmptyPhotoViewerProvider(), true);
            }
        }

        @Override
        public void didPressUserAvatar(ChatMessageCell cell, TLRPC.User user, float x, float y, boolean fromName) {
            // Avatar taps act only in groups. The muted state is read at tap time and passed into
            // the menu, so the menu offers unmute or report according to the muted list as loaded
            // then.
            if (user != null && isGroup()) {
                boolean muted = mutedMembers.contains(user.id);
                memberMenu.show(ChatActivity.this, cell, user, x, y, () -> GatGroupPrivacy.openMember(ChatActivity.this, -dialogId, title(), user.id, UserObject.getUserName(user)),
                        muted, () -> moderateMember(user, muted));
            }
        }
    };

    private void loadHistory() {
        // Asks for 50 messages tagged with this fragment's classGuid; the result returns through
        // messagesDidLoad, where that guid filters out other screens' loads.
        getMessagesController().loadMessages(dialogId, 0, false, 50, 0, 0, true, 0, classGuid, 0, 0, 0, 0, 0, 0, false);
    }

    // The group's red packet and member transfer; once sent, the history is asked for again to show its card.
    private void openRedPacket() {
        TLRPC.Chat chat = getMessagesController().getChat(-dialogId);
        // The reload waits 900 ms on the UI thread; because addMessages replaces messages with
        // equal ids, reloading never duplicates rows already shown.
        presentFragment(new GatRedPacketActivity(GatRedPacketActivity.MODE_GROUP_SEND_NORMAL)
                .setGroupContext(groupKey, -dialogId, title(), chat != null ? chat.participants_count : 0)
                .setRedPacketCompletionDelegate((id, amount, display, greeting, peer, peerName, sentAt, status) -> AndroidUtilities.runOnUIThread(this::loadHistory, 900)));
    }

    private void openTransfer() {
        presentFragment(new GatGroupTransferActivity(GatGroupTransferActivity.MODE_SELECT)
                .setGroupContext(groupKey, -dialogId, title())
                .setTransferCompletionDelegate((amount, currency, recipient, head, remark, operation, number, time) -> AndroidUtilities.runOnUIThread(this::loadHistory, 900)));
    }

    private JSONObject memberParams(long userId) {
        // group_id falls back to the positive chat id as a string, so dialog -555 with no group
        // key sends "555" and chat_id 555. user_id is left out when 0, as for the muted list
        // request. put with a non-null key and these value types does not throw, so the catch
        // stays empty.
        JSONObject params = new JSONObject();
        try {
            params.put("group_id", TextUtils.isEmpty(groupKey) ? String.valueOf(-dialogId) : groupKey);
            params.put("chat_id", -dialogId);
            if (userId != 0) {
                params.put("user_id", userId);
            }
        } catch (JSONException ignored) {
        }
        return params;
    }

    private void loadMutedMembers() {
        // A missing data object or list leaves the set unchanged. An entry without user_id adds 0,
        // since optLong defaults to 0.
        GatNativeChat.request(this, GatProtocolActions.GET_MUTED_LIST, memberParams(0), (ok, message, data) -> {
            JSONArray list = data == null ? null : data.optJSONArray("list");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject member = list.optJSONObject(i);
                if (member != null) {
                    mutedMembers.add(member.optLong("user_id"));
                }
            }
        });
    }

    // A muted member is unmuted, another is reported to the group; the reply is shown.
    private void moderateMember(TLRPC.User user, boolean muted) {
        // An unmute sends the member's ids with muted false as a role change; a report sends only
        // the ids.
        JSONObject params = memberParams(user.id);
        if (muted) {
            try {
                params.put("muted", false);
            } catch (JSONException ignored) {
            }
        }
        GatNativeChat.request(this, muted ? GatProtocolActions.SET_GROUP_MEMBER_ROLE : GatProtocolActions.REPORT_GROUP, params, (ok, error, data) -> {
            // A failed unmute keeps the member in the muted set.
            if (ok && muted) {
                mutedMembers.remove(user.id);
            }
            // The toast is skipped once the fragment has left its activity; a failure shows the
            // server error through GatUserMessage, falling back to a generic string.
            if (getParentActivity() != null) {
                String done = LocaleController.getString(muted ? R.string.MemberUnmuted : R.string.MemberReported);
                Toast.makeText(getParentActivity(), ok ? done : GatUserMessage.forDisplay(error, LocaleController.getString(R.string.MemberActionFailed)), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showMessageOptions(ChatMessageCell cell) {
        // A cell with no valid position opens no menu.
        int index = listView.getChildAdapterPosition(cell);
        if (index < 0 || index >= messages.size()) {
            return;
        }
        MessageObject message = messages.get(index);
        ItemOptions options = ItemOptions.makeOptions(this, cell)
                .add(R.drawable.im_chat_longpress_icon_reply, "", () -> setReplyTo(message));
        // Reply and delete are always offered; forward is hidden for messages marked noforwards,
        // and collecting only appears for messages GatPersonalEmoji accepts.
        if (!message.messageOwner.noforwards) {
            options.add(R.drawable.im_chat_longpress_icon_forward, "", () -> forward(message));
        }
        options.add(R.drawable.im_chat_longpress_icon_delete, "", () -> delete(message));
        if (GatPersonalEmoji.canCollect(message)) {
            options.add(R.drawable.im_chat_longpress_icon_add_emoji, "", () -> personalEmoji.collect(message));
        }
        options.show();
    }

    void setReplyTo(MessageObject message) {
        // Needs replyView from createView; passing null hides the strip and drops the pending
        // reply.
        replyTo = message;
        replyView.setText(message == null ? "" : message.messageText);
        replyView.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    void sendText() {
        String text = input.getText().toString().trim();
        // Whitespace-only text, or a refusal from canSend, returns early and leaves the input and
        // the pending reply untouched.
        if (text.isEmpty() || !nativeChat.canSend(false)) {
            return;
        }
        // The pending reply goes with this text and is cleared after it.
        getSendMessagesHelper().sendMessage(SendMessagesHelper.SendMessageParams.of(text, dialogId, replyTo, null, null, true, null, null, null, true, 0, 0, null, false));
        input.setText("");
        setReplyTo(null);
    }

    void forward(MessageObject message) {
        DialogsActivity dialogs = new DialogsActivity(new Bundle());
        // The one message is forwarded to every dialog picked, using the picker's notify and
        // schedule values; the picker then closes itself.
        dialogs.setDelegate((fragment, dids, text, param, notify, scheduleDate, scheduleRepeatPeriod, topicsFragment) -> {
            ArrayList<MessageObject> list = new ArrayList<>();
            list.add(message);
            for (int i = 0; i < dids.size(); i++) {
                getSendMessagesHelper().sendMessage(list, dids.get(i).dialogId, false, false, notify, scheduleDate);
            }
            fragment.finishFragment();
            return true;
        });
        presentFragment(dialogs);
    }

    void delete(MessageObject message) {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(message.getId());
        // The server delete is requested and the row is removed locally at once, without waiting
        // for a reply.
        getMessagesController().deleteMessages(ids, null, null, dialogId, 0, true, 0, false);
        int index = messages.indexOf(message);
        if (index >= 0) {
            messages.remove(index);
            listView.getAdapter().notifyItemRemoved(index);
        }
        // A reply aimed at the deleted message would point at a row that is gone, so it is
        // dropped.
        if (replyTo == message) {
            setReplyTo(null);
        }
    }

    private void pickPhoto() {
        if (nativeChat.canSend(true)) {
            // The chosen image comes back in onActivityResultFragment under PICK_PHOTO.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
        }
    }

    private void toggleEmoji() {
        if (emojiHolder.getVisibility() == View.VISIBLE) {
            emojiHolder.setVisibility(View.GONE);
        } else {
            showPersonalEmoji();
        }
    }

    void showPersonalEmoji() {
        // Before createView there is no panel, so the call does nothing.
        if (emojiHolder != null) {
            emojiHolder.setVisibility(View.VISIBLE);
            personalEmoji.refresh();
        }
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        // personalEmoji sees every result first and consumes those it handles; otherwise only a
        // successful PICK_PHOTO carrying a URI goes on.
        if (personalEmoji.onActivityResult(requestCode, resultCode, data) || requestCode != PICK_PHOTO
                || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // The reply is captured before the preview dialog opens, so the photo answers the message
        // chosen at pick time; afterward whatever reply is then pending is cleared.
        MessageObject reply = replyTo;
        GatPhotoSendPreviewDialog.show(this, getParentActivity(), null, uri, original -> {
            SendMessagesHelper.prepareSendingPhoto(getAccountInstance(), null, null, uri, dialogId, reply, null, null, null, null, null, null, 0, null, null, true, 0, 0, 0, original, null, null, 0, 0L, 0L, 0L, null);
            setReplyTo(null);
        });
    }

    private SendMessagesHelper getSendMessagesHelper() {
        return SendMessagesHelper.getInstance(currentAccount);
    }

    private void addMessages(ArrayList<MessageObject> list) {
        for (MessageObject message : list) {
            // Messages for other dialogs, and those GatBlockedUsers hides, are dropped before
            // merging.
            if (message.getDialogId() != dialogId || GatBlockedUsers.hidesGroupMessage(currentAccount, message.messageOwner)) {
                continue;
            }
            try {
                // A text that the card span supports is wrapped whole in one card span, replacing
                // its display text.
                if (message.type == MessageObject.TYPE_TEXT && GatBusinessCardSpan.supports(message.messageOwner.message)) {
                    SpannableString card = new SpannableString(message.messageOwner.message);
                    card.setSpan(new GatBusinessCardSpan(message, "", "", "", null, false), 0, card.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    message.messageText = card;
                }
            } catch (RuntimeException e) {
                // A text the card readers can't take stays a text.
            }
            // Scans from the newest backward. An equal id replaces the existing message, a smaller
            // id stops the scan, and each larger id moves the insert point before it. With ids [3,
            // 5, 9], a new 7 passes 9 (at=2), stops at 5 and is inserted at 2, giving [3, 5, 7,
            // 9]; a new 12 stops at once and is appended; a new 5 replaces index 1.
            int at = messages.size();
            boolean known = false;
            for (int i = messages.size() - 1; i >= 0; i--) {
                int id = messages.get(i).getId();
                if (id == message.getId()) {
                    messages.set(i, message);
                    known = true;
                    break;
                }
                if (id < message.getId()) {
                    break;
                }
                at = i;
            }
            if (!known) {
                messages.add(at, message);
            }
        }
        // Before createView there is no list; messages still collect and show once the adapter is
        // attached.
        if (listView != null) {
            listView.getAdapter().notifyDataSetChanged();
            // Jumps to the newest row; Math.max keeps position 0 when the list is empty.
            listView.scrollToPosition(Math.max(0, messages.size() - 1));
        }
        markRead();
    }

    // Reads the dialog up to its newest incoming message.
    private void markRead() {
        // Takes the highest incoming id; for incoming 4 and 8 and outgoing 10 it is 8.
        int maxId = 0;
        for (MessageObject message : messages) {
            if (!message.isOutOwner()) {
                maxId = Math.max(maxId, message.getId());
            }
        }
        // While paused nothing is sent, and onResume calls this again. readMaxId moves before the
        // request is sent and the request has no callback, so a failed request is not retried for
        // that id.
        if (maxId <= readMaxId || isPaused()) {
            return;
        }
        readMaxId = maxId;
        TLRPC.TL_messages_readHistory req = new TLRPC.TL_messages_readHistory();
        req.peer = getMessagesController().getInputPeer(dialogId);
        req.max_id = maxId;
        getConnectionsManager().sendRequest(req, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        markRead();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.messagesDidLoad) {
            // args[0] is the dialog and args[10] the load's guid, so loads started by other
            // screens for the same dialog are ignored; the messages are in args[2].
            if ((Long) args[0] == dialogId && (Integer) args[10] == classGuid) {
                addMessages((ArrayList<MessageObject>) args[2]);
            }
        } else if (id == NotificationCenter.didReceiveNewMessages) {
            if ((Long) args[0] == dialogId) {
                addMessages((ArrayList<MessageObject>) args[1]);
            }
        } else if (id == NotificationCenter.messagesRead) {
            // args[1] maps dialogs to their highest read outgoing id, with 0 when this dialog is
            // absent, so every outgoing message at or below it is marked read and the list only
            // redraws when that id is positive.
            int maxOut = ((LongSparseIntArray) args[1]).get(dialogId, 0);
            for (MessageObject message : messages) {
                if (message.isOutOwner() && message.getId() <= maxOut) {
                    message.setIsRead();
                }
            }
            if (listView != null && maxOut > 0) {
                listView.getAdapter().notifyDataSetChanged();
            }
        }
    }
}

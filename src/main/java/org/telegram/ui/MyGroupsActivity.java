package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.FragmentSearchField;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

public class MyGroupsActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    private RecyclerListView listView;
    private LinearLayout emptyView;
    private FragmentSearchField searchField;

    private ArrayList<TLRPC.Dialog> groups = new ArrayList<>();
    private ArrayList<TLRPC.Dialog> searchResults = new ArrayList<>();
    private String lastSearchQuery = "";

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.MyGroups));
        actionBar.createMenu().addItemWithWidth(1, R.drawable.ic_ab_plus, AndroidUtilities.dp(48)).setOnClickListener(v -> presentFragment(new GatGroupCreateActivity()));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout mainLayout = new FrameLayout(context);
        mainLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        // Search field
        searchField = new FragmentSearchField(context, getResourceProvider());
        searchField.setFlatBackground();
        searchField.editText.setHint(LocaleController.getString(R.string.Search));
        searchField.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString().toLowerCase();
                lastSearchQuery = query;
                searchGroups(query);
            }
        });
        mainLayout.addView(searchField, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 52, Gravity.TOP, 0, 0, 0, 0));

        // Empty view
        emptyView = new LinearLayout(context);
        emptyView.setOrientation(LinearLayout.VERTICAL);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(0, AndroidUtilities.dp(100), 0, 0);

        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.msg_groups);
        imageView.setColorFilter(Theme.getColor(Theme.key_emptyListPlaceholder));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        emptyView.addView(imageView, LayoutHelper.createLinear(80, 80));

        TextView textView = new TextView(context);
        textView.setText(LocaleController.getString(R.string.NoChats));
        textView.setTextSize(16);
        textView.setTextColor(Theme.getColor(Theme.key_emptyListPlaceholder));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, AndroidUtilities.dp(16), 0, 0);
        emptyView.addView(textView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));

        mainLayout.addView(emptyView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, 52, 0, 0));

        // List view
        listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(new GroupListAdapter());
        listView.setOnItemClickListener((view, position) -> {
            ArrayList<TLRPC.Dialog> dataSource = lastSearchQuery.isEmpty() ? groups : searchResults;
            if (position >= 0 && position < dataSource.size()) {
                TLRPC.Dialog dialog = dataSource.get(position);
                long dialogId = dialog.id;
                Bundle args = new Bundle();
                args.putLong(StringDecoder.decode("").intern(), -dialogId);
                presentFragment(new ChatActivity(args));
            }
        });
        listView.setVisibility(View.GONE);

        mainLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, 52, 0, 0));

        // Load groups
        loadGroups();

        return mainLayout;
    }

    private void loadGroups() {
        groups.clear();

        // Get groups from dialogs
        ArrayList<TLRPC.Dialog> dialogs = getMessagesController().dialogsGroupsOnly;
        if (dialogs != null) {
            for (TLRPC.Dialog dialog : dialogs) {
                // Only include chats that are known to the messages controller
                if (dialog.id < 0 && getMessagesController().getChat(-dialog.id) != null) {
                    groups.add(dialog);
                }
            }
        }

        updateEmptyView();
        if (listView != null && listView.getAdapter() != null) {
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    private void searchGroups(String query) {
        searchResults.clear();
        if (!query.isEmpty()) {
            // Filter groups by search query
            for (TLRPC.Dialog dialog : groups) {
                TLRPC.Chat chat = getMessagesController().getChat(-dialog.id);
                if (chat != null && chat.title.toLowerCase().contains(query)) {
                    searchResults.add(dialog);
                }
            }
        }

        updateEmptyView();
        if (listView != null && listView.getAdapter() != null) {
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    private void updateEmptyView() {
        boolean isEmpty = lastSearchQuery.isEmpty() ? groups.isEmpty() : searchResults.isEmpty();
        if (emptyView != null) {
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
        if (listView != null) {
            listView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    }

    private class GroupListAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            ArrayList<TLRPC.Dialog> dataSource = lastSearchQuery.isEmpty() ? groups : searchResults;
            return dataSource.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ArrayList<TLRPC.Dialog> dataSource = lastSearchQuery.isEmpty() ? groups : searchResults;
            TLRPC.Dialog dialog = dataSource.get(position);
            GroupCell cell = (GroupCell) holder.itemView;
            cell.setDialog(dialog);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            GroupCell cell = new GroupCell(parent.getContext());
            return new RecyclerListView.Holder(cell);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            GroupCell cell = (GroupCell) holder.itemView;
            cell.onRecycled();
        }
    }

    private class GroupCell extends FrameLayout {
        private final ImageReceiver avatarImage;
        private final AvatarDrawable avatarDrawable;
        private final TextView nameTextView;
        private final TextView messageTextView;
        private final TextView timeTextView;
        private final TextView unreadCountTextView;
        private final Paint unreadCountPaint;
        private final Paint dividerPaint;
        private TLRPC.Dialog currentDialog;
        private long currentDialogId;

        public GroupCell(Context context) {
            super(context);
            setWillNotDraw(false);

            avatarDrawable = new AvatarDrawable();
            avatarImage = new ImageReceiver(this);
            avatarImage.setRoundRadius(AndroidUtilities.dp(25));

            nameTextView = new TextView(context);
            nameTextView.setTextSize(16);
            nameTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            nameTextView.setSingleLine(true);
            nameTextView.setEllipsize(TextUtils.TruncateAt.END);
            nameTextView.setTypeface(AndroidUtilities.bold());

            messageTextView = new TextView(context);
            messageTextView.setTextSize(14);
            messageTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
            messageTextView.setSingleLine(true);
            messageTextView.setEllipsize(TextUtils.TruncateAt.END);

            timeTextView = new TextView(context);
            timeTextView.setTextSize(12);
            timeTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText3));
            timeTextView.setSingleLine(true);

            unreadCountTextView = new TextView(context);
            unreadCountTextView.setTextSize(12);
            unreadCountTextView.setTextColor(0xffffffff);
            unreadCountTextView.setGravity(Gravity.CENTER);
            unreadCountTextView.setTypeface(AndroidUtilities.bold());

            unreadCountPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            unreadCountPaint.setColor(Theme.getColor(Theme.key_chats_unreadCounterMuted));

            dividerPaint = new Paint();
            dividerPaint.setColor(Theme.getColor(Theme.key_divider));

            addView(nameTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 76, 10, 60, 0));
            addView(messageTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 76, 34, 60, 0));
            addView(timeTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT, 0, 12, 14, 0));
            addView(unreadCountTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 22, Gravity.TOP | Gravity.RIGHT, 0, 32, 14, 0));

            setMinimumHeight(AndroidUtilities.dp(72));
            setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector)));
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            avatarImage.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            avatarImage.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int leftInset = AndroidUtilities.dp(14);
            int topInset = AndroidUtilities.dp(11);

            avatarImage.setImageCoords(leftInset, topInset, AndroidUtilities.dp(50), AndroidUtilities.dp(50));
            avatarImage.draw(canvas);

            // Draw unread counter circle
            if (unreadCountTextView.getVisibility() == View.VISIBLE) {
                int width = ((FrameLayout.LayoutParams) unreadCountTextView.getLayoutParams()).width;
                int circleRadius = Math.min(width, AndroidUtilities.dp(22)) / 2;
                int centerX = getWidth() - AndroidUtilities.dp(14) - width / 2;
                int centerY = AndroidUtilities.dp(32) + AndroidUtilities.dp(11);
                canvas.drawCircle(centerX, centerY, circleRadius, unreadCountPaint);
            }

            if (dividerPaint != null) {
                canvas.drawRect(AndroidUtilities.dp(76), getHeight() - 1, getWidth(), getHeight(), dividerPaint);
            }
        }

        public void onRecycled() {
            avatarImage.onDetachedFromWindow();
        }

        public void setDialog(TLRPC.Dialog dialog) {
            currentDialog = dialog;
            currentDialogId = dialog.id;

            TLRPC.Chat chat = getMessagesController().getChat(-dialog.id);
            if (chat == null) {
                return;
            }

            avatarDrawable.setInfo(chat);
            avatarImage.setForUserOrChat(chat, avatarDrawable);

            // Set avatar image if available
            if (chat.photo != null && chat.photo.photo_small != null && chat.photo.photo_small.volume_id != 0) {
                avatarImage.setImage(ImageLocation.getForChat(chat, 0), StringDecoder.decode("").intern(), avatarDrawable, null, chat, 0);
            }

            nameTextView.setText(chat.title);

            // Last message
            ArrayList<MessageObject> messages = getMessagesController().dialogMessage.get(dialog.id);
            MessageObject lastMessage = (messages != null && !messages.isEmpty()) ? messages.get(0) : null;
            if (lastMessage != null && lastMessage.messageOwner != null) {
                CharSequence messageText = lastMessage.messageText.length() > 150 ? lastMessage.messageText.subSequence(0, 150) : lastMessage.messageText;
                messageTextView.setText(messageText);

                // Time
                timeTextView.setText(LocaleController.stringForMessageListDate(lastMessage.messageOwner.date));
            } else {
                int participantsCount = chat.participants_count;
                if (participantsCount > 0) {
                    messageTextView.setText(LocaleController.formatPluralString(StringDecoder.decode("").intern(), participantsCount));
                } else {
                    messageTextView.setText("");
                }
                timeTextView.setText(LocaleController.stringForMessageListDate(dialog.last_message_date));
            }

            // Unread count
            int unreadCount = dialog.unread_count;
            if (unreadCount > 0) {
                unreadCountTextView.setVisibility(View.VISIBLE);
                String countText = String.valueOf(unreadCount);
                unreadCountTextView.setText(countText);

                // Calculate circle size
                Rect bounds = new Rect();
                unreadCountTextView.getPaint().getTextBounds(countText, 0, countText.length(), bounds);
                int textWidth = bounds.width();
                int circleSize = Math.max(AndroidUtilities.dp(22), textWidth + AndroidUtilities.dp(12));

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) unreadCountTextView.getLayoutParams();
                params.width = circleSize;
                params.height = AndroidUtilities.dp(22);
                unreadCountTextView.setLayoutParams(params);
            } else {
                unreadCountTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.dialogsNeedReload) {
            loadGroups();
        } else if (id == NotificationCenter.updateInterfaces) {
            if (listView != null && listView.getAdapter() != null) {
                listView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        getNotificationCenter().removeObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
    }
}

package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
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
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.UserCell;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

public class NewFriendsActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    private RecyclerListView listView;
    private LinearLayout emptyView;
    private ArrayList<NewFriendItem> items = new ArrayList<>();

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.AddContact));
        actionBar.setBackgroundColor(Color.WHITE);
        actionBar.setItemsColor(Color.BLACK, false);
        actionBar.setTitleColor(Color.BLACK);

        ActionBarMenu menu = actionBar.createMenu();
        menu.addItemWithWidth(1, R.drawable.ic_ab_plus, AndroidUtilities.dp(48)).setOnClickListener(v -> {
            presentFragment(new GatAddFriendActivity());
        });

        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout mainLayout = new FrameLayout(context);
        mainLayout.setBackgroundColor(Color.WHITE);

        // Empty view
        emptyView = new LinearLayout(context);
        emptyView.setOrientation(LinearLayout.VERTICAL);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(0, AndroidUtilities.dp(100), 0, 0);

        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.msg_addcontact);
        imageView.setColorFilter(Color.LTGRAY);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        emptyView.addView(imageView, LayoutHelper.createLinear(80, 80));

        TextView textView = new TextView(context);
        textView.setText(LocaleController.getString(R.string.NoContacts));
        textView.setTextSize(16);
        textView.setTextColor(0xff999999);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, AndroidUtilities.dp(16), 0, 0);
        emptyView.addView(textView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));

        mainLayout.addView(emptyView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // List view
        listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(new NewFriendsAdapter());
        listView.setClipToPadding(false);
        listView.setOnItemClickListener((view, position) -> {
            if (position >= 0 && position < items.size()) {
                NewFriendItem item = items.get(position);
                Bundle bundle = new Bundle();
                bundle.putLong(StringDecoder.decode("").intern(), item.userId);
                presentFragment(new GatPersonalInfoActivity(GatPersonalInfoActivity.MODE_MEMBER_VIEW_MEMBER, item.userId));
            }
        });
        listView.setVisibility(View.GONE);
        mainLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // Load data
        loadData();

        return mainLayout;
    }

    private void loadData() {
        items.clear();
        
        ContactsController contactsController = getContactsController();
        if (contactsController.contacts != null) {
            for (TLRPC.TL_contact contact : contactsController.contacts) {
                TLRPC.User user = getMessagesController().getUser(contact.user_id);
                if (user != null && user.id != UserConfig.getInstance(currentAccount).getClientUserId() && !user.bot) {
                    NewFriendItem item = new NewFriendItem();
                    item.userId = user.id;
                    item.name = UserObject.getUserName(user);
                    item.statusText = LocaleController.getString(R.string.AddContact);
                    item.statusColor = 0xff999999;
                    items.add(item);
                }
            }
        }

        updateEmptyView();
        if (listView != null && listView.getAdapter() != null) {
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (listView != null) {
            listView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private class NewFriendsAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position >= 0 && position < items.size()) {
                NewFriendItem item = items.get(position);
                UserCell cell = (UserCell) holder.itemView;
                TLRPC.User user = getMessagesController().getUser(item.userId);
                if (user != null) {
                    cell.setData(user, null, null, 0, true);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            UserCell cell = new UserCell(parent.getContext(), 0, 0, false);
            cell.setBackgroundColor(Color.WHITE);
            return new RecyclerListView.Holder(cell);
        }
    }

    static class NewFriendItem {
        long userId;
        String name;
        String bio;
        boolean isGlobal;
        boolean isLocal;
        String statusText;
        int statusColor;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.contactsDidLoad || id == NotificationCenter.updateInterfaces) {
            loadData();
        }
    }

    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.contactsDidLoad);
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        getNotificationCenter().removeObserver(this, NotificationCenter.contactsDidLoad);
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
    }
}

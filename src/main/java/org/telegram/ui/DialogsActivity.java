/*
 * A plain chat picker: it lists each dialog whose user or chat the messages controller already
 * holds, and hands the tapped one to the delegate as a single topic key. updateDialogs rebuilds
 * the filtered list from the controller; the notification callback calls it again on
 * dialogsNeedReload and only rebinds rows on updateInterfaces. Observers are added in
 * onFragmentCreate and removed in onFragmentDestroy. setDelegate must be called before a row is
 * tapped, because the click handler calls the delegate directly.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.UserCell;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

import java.util.ArrayList;

public class DialogsActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    public interface DialogsActivityDelegate {
        boolean didSelectDialogs(DialogsActivity fragment, ArrayList<MessagesStorage.TopicKey> dids, CharSequence message, boolean param, boolean notify, int scheduleDate, int scheduleRepeatPeriod, TopicsFragment topicsFragment);
    }

    /**
     * Incremented once per tapped row, just before the delegate is called.
     */
    public long gatForwardSelectionRevision;
    private DialogsActivityDelegate delegate;
    /**
     * Only dialogs whose peer object is loaded; adapter positions index this list directly.
     */
    private final ArrayList<TLRPC.Dialog> dialogs = new ArrayList<>();
    private RecyclerListView listView;
    private TextView emptyView;

    public DialogsActivity(Bundle args) {
        super(args);
    }

    public void setDelegate(DialogsActivityDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        // Dialogs are requested only when the controller holds none; the list then fills when a
        // dialogsNeedReload notification arrives.
        if (getMessagesController().getAllDialogs().isEmpty()) {
            getMessagesController().loadDialogs(0, 0, 100, true);
        }
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        getNotificationCenter().removeObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back button's id, so only it closes the screen.
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        emptyView = new TextView(context);
        emptyView.setText(LocaleController.getString(R.string.NoChats));
        emptyView.setTextSize(16);
        emptyView.setTextColor(Theme.getColor(Theme.key_emptyListPlaceholder));
        emptyView.setGravity(Gravity.CENTER);
        // The empty view sits under the list; updateDialogs makes exactly one of the two visible.
        frameLayout.addView(emptyView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                UserCell cell = new UserCell(parent.getContext(), 0, 0, false);
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerListView.Holder(cell);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                long id = dialogs.get(position).id;
                // User dialogs look up the user by the dialog id itself; other dialogs are chats
                // stored under the negated id, so dialog -42 reads chat 42.
                TLObject object = DialogObject.isUserDialog(id) ? getMessagesController().getUser(id) : getMessagesController().getChat(-id);
                ArrayList<MessageObject> last = getMessagesController().dialogMessage.get(id);
                // The first cached message of the dialog becomes the status line; with none cached
                // the status is null.
                CharSequence status = last != null && !last.isEmpty() ? last.get(0).messageText : null;
                ((UserCell) holder.itemView).setData(object, null, status, 0, position != dialogs.size() - 1);
            }

            @Override
            public int getItemCount() {
                return dialogs.size();
            }
        });
        listView.setOnItemClickListener((view, position) -> {
            // Ignores positions outside the current list, such as a tap that lands while it is
            // rebuilt.
            if (position < 0 || position >= dialogs.size()) {
                return;
            }
            gatForwardSelectionRevision++;
            ArrayList<MessagesStorage.TopicKey> dids = new ArrayList<>();
            // The selection is always one dialog with topic id 0.
            dids.add(new MessagesStorage.TopicKey(dialogs.get(position).id, 0));
            // Passes no message, notify set to true and no schedule date or repeat period.
            delegate.didSelectDialogs(this, dids, null, false, true, 0, 0, null);
        });
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragmentView = frameLayout;
        // Fills the list at once from what the controller already holds, since no notification may
        // follow.
        updateDialogs();
        return fragmentView;
    }

    private void updateDialogs() {
        dialogs.clear();
        // Dialogs whose user or chat isn't loaded are skipped, so this list can be shorter than
        // getAllDialogs.
        for (TLRPC.Dialog dialog : getMessagesController().getAllDialogs()) {
            TLObject object = DialogObject.isUserDialog(dialog.id) ? getMessagesController().getUser(dialog.id) : getMessagesController().getChat(-dialog.id);
            if (object != null) {
                dialogs.add(dialog);
            }
        }
        // Before createView there are no views yet; the filtered data is still kept for when they
        // exist.
        if (listView != null) {
            listView.getAdapter().notifyDataSetChanged();
            listView.setVisibility(dialogs.isEmpty() ? View.GONE : View.VISIBLE);
            emptyView.setVisibility(dialogs.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.dialogsNeedReload) {
            updateDialogs();
        } else if (id == NotificationCenter.updateInterfaces && listView != null) {
            // Rebinds rows from the same list without filtering it again.
            listView.getAdapter().notifyDataSetChanged();
        }
    }
}

package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import org.telegram.ui.ActionBar.BaseFragment;

/** The group chat: the native conversation of a group, opened with the group's context or in a QA state. */
public class GatGroupChatActivity extends ChatActivity {
    private String groupName = "";
    private boolean panelOnCreate;

    public GatGroupChatActivity() {
        super(null);
    }

    public GatGroupChatActivity setGroupContext(String name, long groupId, String owner) {
        setDialogId(-groupId);
        groupName = name == null ? "" : name;
        return this;
    }

    public GatGroupChatActivity setInitialPanelForRealDebug(String panel) {
        panelOnCreate = !TextUtils.isEmpty(panel);
        return this;
    }

    public BaseFragment setInitialLongPressModeForQa(String key) {
        return this;
    }

    public BaseFragment setInitialStateForQa(String key) {
        return this;
    }

    public BaseFragment setNativeMessageLayoutForQa() {
        return this;
    }

    @Override
    protected String title() {
        String title = super.title();
        return TextUtils.isEmpty(title) ? groupName : title;
    }

    @Override
    public boolean onFragmentCreate() {
        // Without a group the QA states open as an empty preview.
        previewOnly |= getDialogId() == 0;
        return super.onFragmentCreate();
    }

    @Override
    public View createView(Context context) {
        View view = super.createView(context);
        if (panelOnCreate) {
            showPersonalEmoji();
        }
        return view;
    }
}

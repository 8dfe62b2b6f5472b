/*
 * Base screen in an ActionBarLayout stack. Each instance takes a unique guid from a static counter
 * and an account index that the get*Controller accessors use to fetch per-account singletons.
 * setParentLayout stores the layout, and presentFragment, finishFragment and getParentActivity all
 * go through it. One dialog is tracked at a time. onFragmentDestroy cancels requests tagged with
 * the guid, marks the fragment finished and dismisses that dialog, after which showDialog refuses
 * new ones.
 */
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.NotificationsController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;

public class BaseFragment {
    /**
     * Shared by all instances and pre-incremented, so the first fragment gets guid 1 and each
     * later one the next integer; the guid tags the network requests that onFragmentDestroy
     * cancels.
     */
    private static int lastClassGuid;

    protected View fragmentView;
    protected ActionBarLayout parentLayout;
    protected ActionBar actionBar;
    /**
     * Copied from UserConfig.selectedAccount at construction; a later change of the selected
     * account does not affect this fragment unless setCurrentAccount is called.
     */
    protected int currentAccount = UserConfig.selectedAccount;
    protected int classGuid;
    public boolean isFinished;
    protected Dialog visibleDialog;
    protected Bundle arguments;
    private boolean isPaused = true;

    public BaseFragment() {
        classGuid = ++lastClassGuid;
    }

    public BaseFragment(Bundle args) {
        this();
        arguments = args;
    }

    public Bundle getArguments() {
        return arguments;
    }

    /**
     * Default builds nothing; clearViews and getFragmentView work only with whatever a subclass
     * stores in fragmentView.
     */
    public View createView(Context context) {
        return null;
    }

    public View getFragmentView() {
        return fragmentView;
    }

    public int getClassGuid() {
        return classGuid;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    /**
     * Each accessor resolves the singleton on every call rather than caching it, so after
     * setCurrentAccount they all switch to the new account's instances.
     */
    public AccountInstance getAccountInstance() {
        return AccountInstance.getInstance(currentAccount);
    }

    public UserConfig getUserConfig() {
        return UserConfig.getInstance(currentAccount);
    }

    public ConnectionsManager getConnectionsManager() {
        return ConnectionsManager.getInstance(currentAccount);
    }

    public MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }

    public MessagesStorage getMessagesStorage() {
        return MessagesStorage.getInstance(currentAccount);
    }

    public NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }

    public NotificationsController getNotificationsController() {
        return NotificationsController.getInstance(currentAccount);
    }

    public ContactsController getContactsController() {
        return ContactsController.getInstance(currentAccount);
    }

    public Theme.ResourcesProvider getResourceProvider() {
        return null;
    }

    public void setParentLayout(ActionBarLayout layout) {
        // The early return keeps the existing action bar; a bar is created from the layout's
        // context only when the first non-null layout arrives, and setting null leaves it in
        // place.
        if (parentLayout == layout) {
            return;
        }
        parentLayout = layout;
        if (layout != null && actionBar == null) {
            actionBar = new ActionBar(layout.getContext());
        }
    }

    public ActionBarLayout getParentLayout() {
        return parentLayout;
    }

    public Activity getParentActivity() {
        // Null while detached, which makes getContext return null and startActivityForResult do
        // nothing.
        return parentLayout != null ? parentLayout.getParentActivity() : null;
    }

    public Context getContext() {
        return getParentActivity();
    }

    /**
     * Removes the root view from its parent and forgets it so a fresh one can be created, while
     * the action bar is only detached and kept for reuse.
     */
    public void clearViews() {
        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
            fragmentView = null;
        }
        if (actionBar != null) {
            ViewGroup parent = (ViewGroup) actionBar.getParent();
            if (parent != null) {
                parent.removeView(actionBar);
            }
        }
    }

    public boolean onFragmentCreate() {
        return true;
    }

    public void onFragmentDestroy() {
        // Requests are cancelled and isFinished is set before the dialog is dismissed, so a
        // showDialog call made from the dismiss callback is rejected; visibleDialog is then
        // cleared even if the listener already did so.
        getConnectionsManager().cancelRequestsForGuid(classGuid);
        isFinished = true;
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
        visibleDialog = null;
    }

    public void onResume() {
        isPaused = false;
    }

    public void onPause() {
        isPaused = true;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public boolean isFinishing() {
        // True once destroyed, when no activity is reachable, or while the activity itself is
        // finishing.
        return isFinished || getParentActivity() == null || getParentActivity().isFinishing();
    }

    public boolean onBackPressed(boolean canCancel) {
        return true;
    }

    public boolean canBeginSlide() {
        return true;
    }

    public boolean isSwipeBackEnabled(MotionEvent event) {
        return true;
    }

    public boolean drawEdgeNavigationBar() {
        return false;
    }

    public boolean isSupportEdgeToEdge() {
        return false;
    }

    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        Activity activity = getParentActivity();
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public boolean presentFragment(BaseFragment fragment) {
        return presentFragment(fragment, false);
    }

    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        return parentLayout != null && parentLayout.presentFragment(fragment, removeLast);
    }

    public void finishFragment() {
        finishFragment(true);
    }

    public void finishFragment(boolean animated) {
        // Once finished or detached nothing is passed to the layout, so repeated calls are
        // harmless.
        if (isFinished || parentLayout == null) {
            return;
        }
        parentLayout.removeFragmentFromStack(this);
    }

    public void removeSelfFromStack() {
        removeSelfFromStack(false);
    }

    public void removeSelfFromStack(boolean immediate) {
        finishFragment(false);
    }

    public Dialog showDialog(Dialog dialog) {
        return showDialog(dialog, null);
    }

    public Dialog showDialog(Dialog dialog, DialogInterface.OnDismissListener onDismissListener) {
        // Returns null and shows nothing when there is no dialog, no parent layout or the fragment
        // is finished.
        if (dialog == null || parentLayout == null || isFinished) {
            return null;
        }
        // A dialog already showing is dismissed first; its listener then finds visibleDialog
        // pointing at the new one and leaves it alone.
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
        visibleDialog = dialog;
        // This replaces any dismiss listener already set on the dialog; the caller's listener runs
        // first, then the onDialogDismiss hook.
        visibleDialog.setOnDismissListener(d -> {
            if (onDismissListener != null) {
                onDismissListener.onDismiss(d);
            }
            onDialogDismiss((Dialog) d);
            // Identity check: when an older dialog is dismissed after being replaced, the newer
            // tracked dialog stays in visibleDialog.
            if (visibleDialog == d) {
                visibleDialog = null;
            }
        });
        visibleDialog.show();
        return visibleDialog;
    }

    public Dialog getVisibleDialog() {
        return visibleDialog;
    }

    /**
     * Hook called on every dismissal of a dialog shown through showDialog, after the caller's own
     * listener.
     */
    protected void onDialogDismiss(Dialog dialog) {
    }
}

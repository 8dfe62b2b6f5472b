/*
 * Static helpers that show short messages to the user. One shows a toast that works with or
 * without a live fragment. The other shows a modal notice that media is not allowed in a chat,
 * using the fragment's own dialog handling.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.widget.Toast;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

public class AlertsCreator {

    public static void showSimpleToast(BaseFragment fragment, String text) {
        // Falls back to the application context when the fragment is null or detached, so the
        // toast can still appear.
        Context context = fragment != null && fragment.getParentActivity() != null ? fragment.getParentActivity() : ApplicationLoader.applicationContext;
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showSendMediaAlert(int result, BaseFragment fragment, Theme.ResourcesProvider resourcesProvider) {
        // Without an activity there is no context to build the dialog from, so the alert is
        // skipped.
        if (fragment.getParentActivity() == null) {
            return;
        }
        Context context = fragment.getParentActivity();
        fragment.showDialog(new AlertDialog.Builder(context)
                .setMessage("Sending media isn't allowed in this chat.")
                .setPositiveButton(context.getString(android.R.string.ok), null)
                .create());
    }
}

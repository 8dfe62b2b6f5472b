/*
 * Runs an action only after a remote status check passes, and otherwise points the user to the
 * real-name authentication screen. requireApproved sends the request through GatProtocolRepository
 * and, in its callback, runs the action, shows a toast when the call fails, or passes a chosen
 * message to showAuthenticationRequired. That method opens its dialog only when the message
 * contains one of three fixed markers.
 */
package org.telegram.ui;

import android.text.TextUtils;
import android.widget.Toast;

import apkmanager.stringen.decode.H2725822d;

import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * Checks the real-name verification status before running an action and shows a prompt when it is required.
 */
public final class GatRealNameGate {
    private GatRealNameGate() {
    }

    /**
     * Returns true when the message contains any of three fixed substrings. A null or empty
     * message yields false, so it never opens the dialog.
     */
    private static boolean isAuthenticationRequiredMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        return message.contains(H2725822d._se_v1("").intern()) || message.contains(H2725822d._se_v1("").intern()) || message.contains(H2725822d._se_v1("").intern());
    }

    public static void requireApproved(BaseFragment fragment, Runnable onPassed) {
        if (fragment == null || fragment.getParentActivity() == null) {
            return;
        }
        new GatProtocolRepository().invokeBizRaw(H2725822d._se_v1("").intern(), null, (success, message, payload) -> {
            if (!success || payload == null) {
                // The activity is checked again inside the callback because the fragment may have
                // lost its activity while the request was pending.
                if (fragment.getParentActivity() != null) {
                    Toast.makeText(fragment.getParentActivity(), TextUtils.isEmpty(message) ? H2725822d._se_v1("").intern() : message, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // The status field falls back to the code field, and that falls back to a fixed
            // default, so a payload missing both still gives a string to compare.
            String code = payload.optString(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            String status = payload.optString(H2725822d._se_v1("").intern(), code);
            if (H2725822d._se_v1("").intern().equalsIgnoreCase(status)) {
                if (onPassed != null) onPassed.run();
            } else {
                // A second fixed status picks one of two messages. In either case
                // showAuthenticationRequired shows a dialog only if the chosen message passes the
                // marker check.
                showAuthenticationRequired(fragment, H2725822d._se_v1("").intern().equalsIgnoreCase(status) ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern());
            }
        });
    }

    /**
     * Returns whether the message counts as an authentication prompt, and returns true even when
     * no dialog can be shown because the activity is gone, so callers can still skip their own
     * error handling.
     */
    public static boolean showAuthenticationRequired(BaseFragment fragment, String message) {
        if (!isAuthenticationRequiredMessage(message)) {
            return false;
        }
        if (fragment == null || fragment.getParentActivity() == null) {
            return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getParentActivity());
        builder.setTitle(H2725822d._se_v1("").intern());
        builder.setMessage(message);
        builder.setPositiveButton(H2725822d._se_v1("").intern(), (dialog, which) -> fragment.presentFragment(new GatRealNameAuthActivity()));
        fragment.showDialog(builder.create());
        return true;
    }
}

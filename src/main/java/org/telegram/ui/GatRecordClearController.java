/*
 * Confirms and sends a request to clear one category of records, then reports the outcome in a
 * result dialog. Before sending, a session id for the category is stored in the account's main
 * settings, so a retry reuses it. A response counts only if it echoes that category and id. The
 * clearing flag and generation counter are shared by a 15-second timeout and the response
 * callback, so whichever runs first settles the request and the other returns. consumeRefresh
 * separately tracks a stored version string to tell callers when the records changed.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import apkmanager.stringen.decode.H2725822d;

import java.util.UUID;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

final class GatRecordClearController {
    private final BaseFragment fragment;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    /**
     * True while a request is in flight. show and clear both return early while it is set.
     */
    private boolean clearing;
    /**
     * Incremented when a request starts and again when it settles. Callbacks compare it with the
     * value captured at the start to detect that they are stale.
     */
    private int generation;
    /**
     * Starts empty, so the first consumeRefresh reports a change only if a non-empty version is
     * stored.
     */
    private String recordsVersion = "";

    GatRecordClearController(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Reads the stored version for the fragment's account, keeps it, and returns whether it
     * differs from the value at the previous call, so each change is reported once.
     */
    boolean consumeRefresh() {
        String current = MessagesController.getMainSettings(fragment.getCurrentAccount())
                .getString(H2725822d._se_v1("").intern(), "");
        boolean changed = !TextUtils.equals(recordsVersion, current);
        recordsVersion = current;
        return changed;
    }

    void show(Context context, String category, boolean isMining, Runnable onCleared) {
        if (clearing) {
            return;
        }
        // The dialog uses one of two fixed names, chosen by whether the category equals a fixed
        // value.
        String name = H2725822d._se_v1("").intern().equals(category)
            ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String clearText = H2725822d._se_v1("").intern();
        builder.setTitle(clearText);
        builder.setMessage(name.concat(H2725822d._se_v1("").intern()));
        builder.setNegativeButton(H2725822d._se_v1("").intern(), null);
        builder.setPositiveButton(clearText, (dialog, which) -> {
            // When isMining is set, confirming shows a fixed message and sends no request.
            if (isMining) {
                showResult(context, H2725822d._se_v1("").intern());
                return;
            }
            clear(context, category, onCleared);
        });
        fragment.showDialog(builder.create());
    }

    private void clear(Context context, String category, Runnable onCleared) {
        if (clearing) {
            return;
        }
        // Clearing is refused when the fragment's account is not the selected account.
        if (fragment.getCurrentAccount() != UserConfig.selectedAccount) {
            showResult(context, H2725822d._se_v1("").intern());
            return;
        }
        SharedPreferences settings = MessagesController.getMainSettings(fragment.getCurrentAccount());
        // The key is a fixed prefix plus the category, so each category keeps its own pending
        // session id.
        String key = H2725822d._se_v1("").intern() + category;
        String sessionId = settings.getString(key, "");
        // A new id, a fixed prefix plus a random UUID, is made only when none is stored, so a
        // request that timed out is retried under the same id.
        if (TextUtils.isEmpty(sessionId)) {
            sessionId = H2725822d._se_v1("").intern() + UUID.randomUUID();
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put(H2725822d._se_v1("").intern(), category);
            payload.put(H2725822d._se_v1("").intern(), sessionId);
            payload.put(H2725822d._se_v1("").intern(), true);
        } catch (Exception e) {
            showResult(context, H2725822d._se_v1("").intern());
            return;
        }
        // The id is saved before sending and removed only after an accepted response.
        settings.edit().putString(key, sessionId).apply();
        clearing = true;
        // Example: if generation is 4, this request captures 5. Whichever of the timeout or the
        // response runs first raises generation to 6, so the other sees 6 != 5 and returns.
        final int requestGeneration = ++generation;
        final String finalSessionId = sessionId;
        final Runnable completeClear = () -> {
            if (generation != requestGeneration) {
                return;
            }
            generation++;
            clearing = false;
            if (fragment.getParentActivity() == null) {
                return;
            }
            showResult(context, H2725822d._se_v1("").intern());
        };
        // After 15000 ms without a response, the timeout releases the flag and shows a fixed
        // message. The stored session id stays for the next attempt.
        AndroidUtilities.runOnUIThread(completeClear, 15000);
        protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), payload, (success, message, data) -> {
            if (generation != requestGeneration) {
                return;
            }
            generation++;
            // Even without this cancel, the generation check would make the timeout return when it
            // ran.
            AndroidUtilities.cancelRunOnUIThread(completeClear);
            clearing = false;
            // Acceptance needs success, a data object whose boolean flag is true, and the same
            // category and session id echoed back, so a reply to a different request is not taken
            // for this one.
            boolean accepted = success
                && data != null
                && data.optBoolean(H2725822d._se_v1("").intern(), false)
                && category.equals(data.optString(H2725822d._se_v1("").intern()))
                && finalSessionId.equals(data.optString(H2725822d._se_v1("").intern()));
            if (accepted) {
                // For each of two fixed categories, the accepted id is also written under its own
                // separate fixed key.
                if (H2725822d._se_v1("").intern().equals(category)) {
                    settings.edit()
                        .putString(H2725822d._se_v1("").intern(), finalSessionId).apply();
                }
                if (H2725822d._se_v1("").intern().equals(category)) {
                    settings.edit()
                        .putString(H2725822d._se_v1("").intern(), finalSessionId).apply();
                }
                // The pending id is removed only if it is still the one sent, so an id written by
                // a later request is kept.
                if (finalSessionId.equals(settings.getString(key, ""))) {
                    settings.edit().remove(key).apply();
                }
                // onCleared runs only while the fragment has an activity and its account is still
                // the selected one.
                if (fragment.getParentActivity() != null
                    && fragment.getCurrentAccount() == UserConfig.selectedAccount) {
                    onCleared.run();
                }
            }
            if (fragment.getParentActivity() == null) {
                return;
            }
            // On rejection, the server message is shown unless it is empty or equals a fixed
            // string, in which case a fixed fallback is shown.
            showResult(context, accepted
                ? H2725822d._se_v1("").intern()
                : TextUtils.isEmpty(message) || H2725822d._se_v1("").intern().equals(message) ? H2725822d._se_v1("").intern() : message);
        });
    }

    private void showResult(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(H2725822d._se_v1("").intern());
        builder.setMessage(message);
        builder.setPositiveButton(H2725822d._se_v1("").intern(), null);
        fragment.showDialog(builder.create());
    }

}

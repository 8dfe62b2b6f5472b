/*
 * Checks a remote service for a newer app build, keeps any pending update in shared preferences,
 * and shows a dialog that points to its download page. checkForUpdate builds a JSON request, sends
 * it as raw bytes through the selected account's ConnectionsManager, and handles the reply on the
 * UI thread. applyVersionCheck then sets or clears the pending fields, save persists them, and
 * finishCheck runs the queued callbacks. getUpdate and showUpdateDialog read those same fields.
 * newerVersion decides what counts as newer by comparing numeric version-name segments first and
 * version codes second.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

/**
 * Lazily created single instance whose pending-update fields are loaded from preferences once, in
 * the constructor, and then kept in memory.
 */
public class AppVersionUpdaterController {

    private final static String TITLE_UPDATE_AVAILABLE = "";
    private final static String MESSAGE_UPDATE_AVAILABLE = "";
    private final static String BUTTON_UPDATE_NOW = "";
    private final static String BUTTON_COPY_DOWNLOAD = "";

    /**
     * Throttle while the UI is active: 1000 * 60 * 20 = 1,200,000 ms, which is twenty minutes.
     */
    private final static long CHECK_INTERVAL = 1000 * 60 * 20;
    /**
     * Throttle while the main interface is paused: 86,400,000 ms, which is one day.
     */
    private final static long CHECK_INTERVAL_PAUSED = 1000 * 60 * 60 * 24;

    private static AppVersionUpdaterController instance;

    /**
     * Lets the first call after construction skip the interval test.
     */
    private boolean firstCheck = true;
    /**
     * checking keeps at most one request in flight, and updateDialogShowing stops a second dialog
     * from stacking on the first.
     */
    private boolean checking, updateDialogShowing;
    /**
     * Set only after a successful reply and persisted, so a failed check leaves the throttle open
     * for the next call.
     */
    private long lastCheck;
    private String versionName;
    private int versionCode;
    private String title;
    private String content;
    private String downloadUrl;
    private boolean forceUpdate;
    private String checkError;
    /**
     * Callbacks of every caller waiting on the current check; finishCheck drains them.
     */
    private final ArrayList<Runnable> checkCallbacks = new ArrayList<>();

    private AppVersionUpdaterController() {
        load();
    }

    public static AppVersionUpdaterController getInstance() {
        if (instance == null) {
            instance = new AppVersionUpdaterController();
        }
        return instance;
    }

    /**
     * If a check is already running, whenDone is queued and runs when that check ends. A throttled
     * call runs whenDone synchronously. Otherwise a request starts and whenDone runs after the
     * reply or the failure.
     */
    public void checkForUpdate(boolean force, Runnable whenDone) {
        if (checking) {
            if (whenDone != null) {
                checkCallbacks.add(whenDone);
            }
            return;
        }

        // firstCheck is cleared before the interval test, so only one call ever bypasses the
        // throttle, even if that check fails.
        boolean first = firstCheck;
        firstCheck = false;
        long interval = ApplicationLoader.mainInterfacePaused ? CHECK_INTERVAL_PAUSED : CHECK_INTERVAL;
        // Example: with the UI paused and lastCheck three hours ago, 10,800,000 < 86,400,000, so
        // the call skips. With the UI active and lastCheck 25 minutes ago, 1,500,000 >= 1,200,000,
        // so the check proceeds.
        if (!first && !force && System.currentTimeMillis() - lastCheck < interval) {
            if (whenDone != null) {
                whenDone.run();
            }
            return;
        }

        checking = true;
        if (whenDone != null) {
            checkCallbacks.add(whenDone);
        }
        // Cleared so that callbacks of this check never see the error left by an earlier one.
        checkError = null;
        try {
            // Besides two fixed key/value pairs, the request carries the channel, the installed
            // version name and code, and the package name.
            JSONObject request = new JSONObject();
            request.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            request.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            request.put(StringDecoder._se_v1("").intern(), getChannel());
            request.put(StringDecoder._se_v1("").intern(), getCurrentVersionName());
            request.put(StringDecoder._se_v1("").intern(), getCurrentVersionCode());
            request.put(StringDecoder._se_v1("").intern(), ApplicationLoader.applicationContext.getPackageName());

            final TLRPC.TL_biz_invokeBizDataRaw invoke = new TLRPC.TL_biz_invokeBizDataRaw();
            invoke.biz_data = new TLRPC.TL_bizDataRaw();
            invoke.biz_data.data = request.toString().getBytes(StandardCharsets.UTF_8);
            // The reply is handled on the UI thread, so field updates and callbacks happen there.
            // The flags let the request go out without a logged-in account and make server errors
            // arrive as error.
            ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(invoke, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                try {
                    // Transport errors and unexpected response types become IOExceptions. The
                    // catch below handles them, so finishCheck still runs.
                    if (error != null || !(response instanceof TLRPC.TL_bizDataRaw)) {
                        throw new IOException(StringDecoder._se_v1("").intern());
                    }

                    JSONObject json = new JSONObject(new String(((TLRPC.TL_bizDataRaw) response).data, StandardCharsets.UTF_8));
                    // A reply whose status flag is missing or false counts as a failure.
                    if (!json.optBoolean(StringDecoder._se_v1("").intern(), false)) {
                        throw new IOException(StringDecoder._se_v1("").intern());
                    }

                    boolean changed = applyVersionCheck(json);
                    lastCheck = System.currentTimeMillis();
                    save();
                    // Only a change of version code, name or download URL posts the notification;
                    // changes to the title, text or force flag alone do not.
                    if (changed) {
                        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.appUpdateAvailable);
                    }
                } catch (Exception e) {
                    // Callers read this message through getCheckError from their callback.
                    checkError = StringDecoder._se_v1("").intern();
                    FileLog.e(e);
                }
                finishCheck();
            }), ConnectionsManager.RequestFlagWithoutLogin | ConnectionsManager.RequestFlagFailOnServerErrors);
        } catch (Exception e) {
            // Covers failures while building or sending the request. Here finishCheck runs
            // synchronously, before checkForUpdate returns.
            checkError = StringDecoder._se_v1("").intern();
            FileLog.e(e);
            finishCheck();
        }
    }

    private void finishCheck() {
        checking = false;
        // The list is copied and cleared before any callback runs. A callback that starts a new
        // check can then queue itself without being run or cleared in this pass.
        ArrayList<Runnable> callbacks = new ArrayList<>(checkCallbacks);
        checkCallbacks.clear();
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    /**
     * Returns true when the version name, code or download URL differs from before. A non-zero
     * status field throws. The payload is read from a nested object when there is one, and from
     * the top level otherwise.
     */
    private boolean applyVersionCheck(JSONObject json) throws IOException {
        String successKey = StringDecoder._se_v1("").intern();
        if (json.optInt(successKey, 0) != 0) {
            throw new IOException(StringDecoder._se_v1("").intern());
        }
        JSONObject source = json.optJSONObject(StringDecoder._se_v1("").intern());
        if (source == null) {
            source = json;
        }
        String okKey = StringDecoder._se_v1("").intern();
        // The ok field must be a real Boolean; a missing, string or numeric value is rejected.
        if (!(source.opt(okKey) instanceof Boolean)) {
            throw new IOException(StringDecoder._se_v1("").intern());
        }

        boolean ok = source.optBoolean(okKey);
        String previousVersionName = versionName;
        int previousVersionCode = versionCode;
        String previousDownloadUrl = downloadUrl;
        // Code, name and URL are each read from two keys: the second key wins when present, and
        // the first one serves as the fallback.
        int fallbackVersionCode = source.optInt(StringDecoder._se_v1("").intern(), 0);
        int nextVersionCode = source.optInt(StringDecoder._se_v1("").intern(), fallbackVersionCode);
        String nextVersionName = source.optString(StringDecoder._se_v1("").intern(), "");
        nextVersionName = source.optString(StringDecoder._se_v1("").intern(), nextVersionName);
        String nextDownloadUrl = source.optString(StringDecoder._se_v1("").intern(), "");
        nextDownloadUrl = source.optString(StringDecoder._se_v1("").intern(), nextDownloadUrl);
        // A positive reply must carry a name and a valid URL. A negative reply is not an error; it
        // only clears the pending update below.
        if (ok && (TextUtils.isEmpty(nextVersionName) || !validDownloadUrl(nextDownloadUrl))) {
            throw new IOException(StringDecoder._se_v1("").intern());
        }

        // A positive reply that is not newer than the installed build also clears the pending
        // update.
        if (ok && isNewerVersion(nextVersionName, nextVersionCode) && validDownloadUrl(nextDownloadUrl)) {
            versionName = nextVersionName;
            versionCode = nextVersionCode;
            title = source.optString(StringDecoder._se_v1("").intern(), "");
            String fallback = source.optString(StringDecoder._se_v1("").intern(), "");
            content = source.optString(StringDecoder._se_v1("").intern(), fallback);
            downloadUrl = nextDownloadUrl;
            boolean forceUpdateFallback = source.optBoolean(StringDecoder._se_v1("").intern(), false);
            forceUpdate = source.optBoolean(StringDecoder._se_v1("").intern(), forceUpdateFallback);
        } else {
            clearPending();
        }

        // Example: going from null/0/null to a stored name, code 210 and a URL returns true.
        // Clearing state that is already empty returns false.
        return previousVersionCode != versionCode || !TextUtils.equals(previousVersionName, versionName) || !TextUtils.equals(previousDownloadUrl, downloadUrl);
    }

    /**
     * Resets memory only; the caller persists the change with save.
     */
    private void clearPending() {
        versionName = null;
        versionCode = 0;
        title = null;
        content = null;
        downloadUrl = null;
        forceUpdate = false;
    }

    /**
     * Returns null when nothing valid is pending. If the installed build has caught up since the
     * check, the pending entry is also cleared and saved.
     */
    public BetaUpdate getUpdate() {
        if (TextUtils.isEmpty(versionName) || !validDownloadUrl(downloadUrl)) {
            return null;
        }
        if (!isNewerVersion(versionName, versionCode)) {
            clearPending();
            save();
            return null;
        }
        return new BetaUpdate(versionName, versionCode, content);
    }

    public String getCheckError() {
        return checkError;
    }

    public float getDownloadingProgress() {
        return 0f;
    }

    public boolean isDownloading() {
        return false;
    }

    public File getDownloadedFile() {
        return null;
    }

    public void downloadUpdate() {
    }

    public void cancelDownloadingUpdate() {
    }

    /**
     * Needs a live Activity and no dialog already open, and returns whether a dialog was shown.
     * Title, text and URL come from this controller's fields; only the version comes from update.
     */
    public boolean showUpdateDialog(Context context, BetaUpdate update) {
        Activity activity = context instanceof Activity ? (Activity) context : null;
        if (activity == null || update == null || activity.isFinishing() || updateDialogShowing) {
            return false;
        }

        String message = TextUtils.isEmpty(content) ? StringDecoder._se_v1("").intern() : content;
        String defaultTitle = StringDecoder._se_v1("").intern();
        String titleText = new StringBuilder().append(TextUtils.isEmpty(title) ? defaultTitle : title).append(StringDecoder._se_v1("").intern()).append(update.version).toString();
        // Copied so the button handlers keep the values from show time, even if a later check
        // changes the fields.
        String downloadUrlFinal = downloadUrl;
        boolean forceUpdateFinal = forceUpdate;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(TextUtils.isEmpty(titleText) ? defaultTitle : titleText)
                .setMessage(message)
                .setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) -> openDownloadPage(activity, downloadUrlFinal))
                .setNegativeButton(StringDecoder._se_v1("").intern(), null);
        // A forced update gets no neutral dismiss button, and the lines below also block
        // back-press and outside-touch cancelling.
        if (!forceUpdateFinal) {
            builder.setNeutralButton(StringDecoder._se_v1("").intern(), null);
        }
        AlertDialog dialog = builder.create();
        dialog.setCancelable(!forceUpdateFinal);
        dialog.setCanceledOnTouchOutside(!forceUpdateFinal);
        // Cleared on every dismissal path, so the next call can show a dialog again.
        dialog.setOnDismissListener(d -> updateDialogShowing = false);
        updateDialogShowing = true;
        // getButton is used after show, once the dialog's buttons exist. Replacing the listener
        // stops the default dismiss on click.
        dialog.show();
        // the negative button copies the download link; it closes the dialog only when the copy worked and the update is not forced
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
            boolean copied = AndroidUtilities.addToClipboard(downloadUrlFinal);
            // The toast text depends on whether the clipboard copy succeeded.
            Toast.makeText(activity, copied ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            if (copied && !forceUpdateFinal) {
                dialog.dismiss();
            }
        });
        return true;
    }

    /**
     * Accepts only a URI with one of two schemes (matched case-insensitively), a non-empty host
     * and no user-info part. A malformed string gives false through the catch.
     */
    private static boolean validDownloadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            URI uri = new URI(url);
            return (StringDecoder._se_v1("").intern().equalsIgnoreCase(uri.getScheme()) || StringDecoder._se_v1("").intern().equalsIgnoreCase(uri.getScheme())) && !TextUtils.isEmpty(uri.getHost()) && uri.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isNewerVersion(String candidateVersionName, int candidateVersionCode) {
        return newerVersion(candidateVersionName, candidateVersionCode, getCurrentVersionName(), getCurrentVersionCode());
    }

    /**
     * When both names match the pattern, their numeric segments are compared left to right and the
     * first difference decides. Example: segments 1,10 against 1,9 is newer, because 10 > 9. Equal
     * or non-matching names fall back to the version codes.
     */
    static boolean newerVersion(String nextVersionName, int nextVersionCode, String currentVersionName, int currentVersionCode) {
        if (nextVersionName != null && currentVersionName != null) {
            String pattern = StringDecoder._se_v1("").intern();
            if (nextVersionName.matches(pattern) && currentVersionName.matches(pattern)) {
                String separator = StringDecoder._se_v1("").intern();
                String[] nextParts = nextVersionName.split(separator);
                String[] currentParts = currentVersionName.split(separator);
                // The shorter name is padded with zero segments, so 2,0 and 2 compare equal and
                // the codes decide.
                int maxLen = Math.max(nextParts.length, currentParts.length);
                for (int i = 0; i < maxLen; i++) {
                    int next = i < nextParts.length ? Integer.parseInt(nextParts[i]) : 0;
                    int current = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                    if (next != current) {
                        return next > current;
                    }
                }
            }
        }
        // Null names also end up here. With nothing stored, the code is 0, and 0 > installed code
        // is false.
        return nextVersionCode > currentVersionCode;
    }

    /**
     * Returns the first constant when it is non-empty. Otherwise it returns a second constant if
     * the package name ends with a given suffix, and the first constant if not.
     */
    private String getChannel() {
        String buildVariant = StringDecoder._se_v1("").intern();
        if (!TextUtils.isEmpty(buildVariant)) {
            return buildVariant;
        }
        String packageName = ApplicationLoader.applicationContext.getPackageName();
        return packageName != null && packageName.endsWith(StringDecoder._se_v1("").intern()) ? StringDecoder._se_v1("").intern() : buildVariant;
    }

    private String getCurrentVersionName() {
        try {
            PackageInfo info = ApplicationLoader.applicationContext.getPackageManager().getPackageInfo(ApplicationLoader.applicationContext.getPackageName(), 0);
            // Gives an empty name on failure, which matches no version pattern, so comparisons
            // fall back to codes.
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            FileLog.e(e);
            return "";
        }
    }

    private int getCurrentVersionCode() {
        try {
            PackageInfo info = ApplicationLoader.applicationContext.getPackageManager().getPackageInfo(ApplicationLoader.applicationContext.getPackageName(), 0);
            // From API 28 the long version code is read and clamped: any value above 2,147,483,647
            // becomes Integer.MAX_VALUE.
            if (Build.VERSION.SDK_INT >= 28) {
                long value = info.getLongVersionCode();
                return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
            }
            return info.versionCode;
        } catch (Exception e) {
            FileLog.e(e);
            return 0;
        }
    }

    private void openDownloadPage(Activity activity, String url) {
        // When the URL is invalid or no external browser opens it, a dialog offers a retry that
        // calls this method again. The loop repeats until a browser opens or the user declines.
        if (!validDownloadUrl(url) || !Browser.openInExternalBrowser(activity, url, false)) {
            new AlertDialog.Builder(activity)
                    .setTitle(StringDecoder._se_v1("").intern())
                    .setMessage(StringDecoder._se_v1("").intern())
                    .setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) -> openDownloadPage(activity, url))
                    .setNegativeButton(StringDecoder._se_v1("").intern(), null)
                    .show();
        }
    }

    private SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE);
    }

    /**
     * Restores the pending update and the last-check time. A stored update that is no longer newer
     * than the installed build, or that has a bad URL, is dropped from memory but stays in
     * preferences until the next save.
     */
    private void load() {
        SharedPreferences prefs = prefs();
        versionName = prefs.getString(StringDecoder._se_v1("").intern(), null);
        versionCode = prefs.getInt(StringDecoder._se_v1("").intern(), 0);
        title = prefs.getString(StringDecoder._se_v1("").intern(), null);
        content = prefs.getString(StringDecoder._se_v1("").intern(), null);
        downloadUrl = prefs.getString(StringDecoder._se_v1("").intern(), null);
        forceUpdate = prefs.getBoolean(StringDecoder._se_v1("").intern(), false);
        lastCheck = prefs.getLong(StringDecoder._se_v1("").intern(), 0);
        if (!isNewerVersion(versionName, versionCode) || !validDownloadUrl(downloadUrl)) {
            clearPending();
        }
    }

    /**
     * Empty strings and non-positive codes are removed rather than stored, so load reads them back
     * as its null or 0 defaults.
     */
    private void save() {
        SharedPreferences.Editor editor = prefs().edit();
        String versionNameKey = StringDecoder._se_v1("").intern();
        if (TextUtils.isEmpty(versionName)) {
            editor.remove(versionNameKey);
        } else {
            editor.putString(versionNameKey, versionName);
        }
        String versionCodeKey = StringDecoder._se_v1("").intern();
        if (versionCode <= 0) {
            editor.remove(versionCodeKey);
        } else {
            editor.putInt(versionCodeKey, versionCode);
        }
        putOrRemove(editor, StringDecoder._se_v1("").intern(), title);
        putOrRemove(editor, StringDecoder._se_v1("").intern(), content);
        putOrRemove(editor, StringDecoder._se_v1("").intern(), downloadUrl);
        // Four further keys are removed on every save.
        editor.remove(StringDecoder._se_v1("").intern()).remove(StringDecoder._se_v1("").intern()).remove(StringDecoder._se_v1("").intern()).remove(StringDecoder._se_v1("").intern());
        editor.putBoolean(StringDecoder._se_v1("").intern(), forceUpdate);
        editor.putLong(StringDecoder._se_v1("").intern(), lastCheck);
        // apply writes asynchronously, so nothing waits for disk here.
        editor.apply();
    }

    private void putOrRemove(SharedPreferences.Editor editor, String key, String value) {
        if (TextUtils.isEmpty(value)) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
    }
}

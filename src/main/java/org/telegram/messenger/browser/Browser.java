/*
 * Opens a URL in whichever app handles ACTION_VIEW; both public entry points go through one
 * private routine that normalises the address, builds the intent and reports success, logging
 * failures instead of throwing.
 */
package org.telegram.messenger.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.telegram.messenger.FileLog;

public class Browser {

    public static void openUrl(Context context, String url) {
        open(context, url);
    }

    public static boolean openInExternalBrowser(Activity activity, String url, boolean useChooser) {
        return open(activity, url);
    }

    /**
     * Returns false for a null context, an empty URL, or any exception from parsing or starting
     * the activity, such as when no app can handle the intent.
     */
    private static boolean open(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url.trim());
            if (uri.getScheme() == null) {
                uri = Uri.parse("https://" + url.trim());
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.putExtra(android.provider.Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
            // otherwise Android throws instead of opening.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }
}

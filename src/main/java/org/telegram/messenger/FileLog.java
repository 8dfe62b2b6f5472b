/*
 * Logs through Android Log under one tag: debug messages only when DEBUG_VERSION is set, errors
 * always.
 */
package org.telegram.messenger;

import android.util.Log;

public class FileLog {
    private static final String TAG = "messenger";

    public static void d(String message) {
        if (BuildVars.DEBUG_VERSION) {
            Log.d(TAG, message);
        }
    }

    public static void e(Throwable e) {
        Log.e(TAG, "", e);
    }
}

/*
 * Static helpers for UI code. Screen metrics read from the application context drive dp
 * conversion, and the main-thread handler that ApplicationLoader creates runs posted work. Other
 * members cover the keyboard, clipboard, haptics, cached typefaces, file copying, app directories
 * and opening a downloaded message file in another app. The metric fields are plain statics: the
 * static initializer fills them first, each later checkDisplaySize call overwrites them, and
 * readers see whatever was last stored.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AndroidUtilities {
    public static float density = 1;
    public static Point displaySize = new Point();
    public static int statusBarHeight = 0;
    public static int navigationBarHeight = 0;
    public static boolean usingHardwareInput;

    /**
     * Maps an asset path to its typeface, including the DEFAULT fallback for a path that failed,
     * so a bad asset is attempted only once.
     */
    private static final HashMap<String, Typeface> typefaceCache = new HashMap<>();

    static {
        // If applicationContext is still null when this class first loads, checkDisplaySize
        // returns at once, so density stays 1 and the display size stays 0x0.
        checkDisplaySize(ApplicationLoader.applicationContext, null);
    }

    /**
     * Rounds up, so any fraction of a pixel becomes a whole pixel: density 2.625 and 4 give
     * ceil(10.5) = 11. Negative values round toward zero, so -4 gives -10.
     */
    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(density * value);
    }

    /**
     * Same scaling as dp but without rounding, for sub-pixel sizes.
     */
    public static float dpf2(float value) {
        if (value == 0) {
            return 0;
        }
        return density * value;
    }

    public static Typeface bold() {
        return Typeface.DEFAULT_BOLD;
    }

    public static Typeface getTypeface(String assetPath) {
        // The lock is held across createFromAsset, so two threads asking for the same path load it
        // only once.
        synchronized (typefaceCache) {
            Typeface typeface = typefaceCache.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(ApplicationLoader.applicationContext.getAssets(), assetPath);
                } catch (Exception e) {
                    typeface = Typeface.DEFAULT;
                }
                typefaceCache.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    /**
     * A delay of 0 still queues the runnable on the main looper instead of running it inline, so
     * it runs after the caller returns, even on the main thread. applicationHandler must already
     * have been set by ApplicationLoader.onCreate.
     */
    public static void runOnUIThread(Runnable runnable, long delay) {
        if (delay == 0) {
            ApplicationLoader.applicationHandler.post(runnable);
        } else {
            ApplicationLoader.applicationHandler.postDelayed(runnable, delay);
        }
    }

    /**
     * Removes every pending post of this exact runnable instance; a different object with the same
     * body is not matched.
     */
    public static void cancelRunOnUIThread(Runnable runnable) {
        ApplicationLoader.applicationHandler.removeCallbacks(runnable);
    }

    /**
     * Reads density and pixel size from the context's resources. The status and navigation bar
     * heights change only when the platform dimension is found, so otherwise the previous values
     * stay.
     */
    public static void checkDisplaySize(Context context, Configuration newConfiguration) {
        if (context == null) {
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(id);
        }
        id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            navigationBarHeight = context.getResources().getDimensionPixelSize(id);
        }
        Configuration configuration = newConfiguration != null ? newConfiguration : context.getResources().getConfiguration();
        // True only when a physical keyboard exists and is currently exposed.
        usingHardwareInput = configuration.keyboard != Configuration.KEYBOARD_NOKEYS && configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    public static boolean isTablet() {
        // A null application context reports a phone; 600 dp of smallest width is the tablet
        // threshold.
        return ApplicationLoader.applicationContext != null && ApplicationLoader.applicationContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        // Focus is requested first because the input method is shown for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void vibrate(View view) {
        if (view != null) {
            // FLAG_IGNORE_GLOBAL_SETTING plays the feedback even when the user has turned off
            // touch feedback.
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    /**
     * Any failure, including a missing clipboard service, is logged and returns false.
     */
    public static boolean addToClipboard(CharSequence text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) ApplicationLoader.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("label", text));
            return true;
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }

    public static boolean copyFile(File sourceFile, File destFile) {
        // Returning early matters here, because opening the destination for writing would truncate
        // the very file that is about to be read.
        if (sourceFile.equals(destFile)) {
            return true;
        }
        try (InputStream in = new FileInputStream(sourceFile)) {
            return copyFile(in, destFile);
        } catch (IOException e) {
            FileLog.e(e);
            return false;
        }
    }

    /**
     * The caller keeps ownership of the input stream: it is read to its end but not closed here.
     * Missing parent directories are created, and an existing destination is overwritten.
     */
    public static boolean copyFile(InputStream sourceFile, File destFile) {
        File parent = destFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(destFile)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = sourceFile.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            FileLog.e(e);
            return false;
        }
    }

    /**
     * Walks the wrapper chain through getBaseContext. A chain with no Activity ends at a base that
     * is not a wrapper, and the method returns null.
     */
    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    // The window holds the listener only while the view is attached, so a view that is dropped or closed is let go.
    public static void addOnScrollChangedListenerWhileAttached(View view, ViewTreeObserver.OnScrollChangedListener listener) {
        View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnScrollChangedListener(listener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnScrollChangedListener(listener);
            }
        };
        view.addOnAttachStateChangeListener(attachListener);
        // A view that is already attached gets no attach callback for its current window, so the
        // listener is added directly. The attach-state listener itself stays registered on the
        // view.
        if (view.isAttachedToWindow()) {
            attachListener.onViewAttachedToWindow(view);
        }
    }

    public static String formatFileSize(long size) {
        return Formatter.formatFileSize(ApplicationLoader.applicationContext, size);
    }

    /**
     * Prefers the app's external files directory for the given type and falls back to internal
     * storage under name. Returns null when the directory neither exists nor can be created.
     */
    private static File appDir(String type, String name) {
        File dir = ApplicationLoader.applicationContext.getExternalFilesDir(type);
        if (dir == null) {
            dir = new File(ApplicationLoader.getFilesDirFixed(), name);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    public static File generatePicturePath() {
        try {
            File dir = appDir(Environment.DIRECTORY_PICTURES, "pictures");
            if (dir == null) {
                return null;
            }
            // Locale.US keeps the digits ASCII whatever the device locale is, and millisecond
            // precision keeps names taken in quick succession apart.
            String date = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
            return new File(dir, "IMG_" + date + ".jpg");
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * Any failure, including a missing application context, gives null instead of an exception.
     */
    public static File getLogsDir() {
        try {
            File dir = appDir(null, "");
            if (dir == null) {
                return null;
            }
            File logs = new File(dir, "logs");
            return logs.isDirectory() || logs.mkdirs() ? logs : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void openDocument(MessageObject message, Activity activity, BaseFragment fragment) throws IOException {
        if (message == null || activity == null) {
            return;
        }
        File file = FileLoader.getInstance(message.currentAccount).getPathToMessage(message.messageOwner);
        // A missing file reaches the caller as FileNotFoundException carrying the path, rather
        // than opening nothing.
        if (!file.exists()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        TLRPC.Document document = message.getDocument();
        String mime = document != null ? document.mime_type : null;
        if (TextUtils.isEmpty(mime)) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            mime = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT)) : null;
        }
        // The FileProvider authority is the package name, so the manifest's provider must declare
        // that same authority. The read-grant flag lets the receiving app open the content URI.
        Uri uri = FileProvider.getUriForFile(activity, ApplicationLoader.getApplicationId(), file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, TextUtils.isEmpty(mime) ? "*/*" : mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}

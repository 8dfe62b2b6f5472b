/*
 * Application entry point that publishes the application context and a main-thread handler as
 * statics. Helpers across the app read these without taking a context argument, and the
 * file-directory helpers here are built on them.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.telegram.ui.Components.ForegroundDetector;

import java.io.File;

public class ApplicationLoader extends Application {
    public static volatile Context applicationContext;
    public static volatile Handler applicationHandler;
    public static ApplicationLoader applicationLoaderInstance;
    public static volatile boolean mainInterfacePaused = true;

    @Override
    public void onCreate() {
        // The statics are assigned before anything else runs, because AndroidUtilities' static
        // initializer and runOnUIThread read them. GatGameShield.start() runs before
        // super.onCreate(), and the lifecycle registration runs after it.
        applicationLoaderInstance = this;
        applicationContext = getApplicationContext();
        applicationHandler = new Handler(Looper.getMainLooper());
        GatGameShield.start();
        super.onCreate();
        GatYataiSelectionState.registerLifecycle(new ForegroundDetector(this));
    }

    public static void postInitApplication() {
    }

    // No customer-service address is known, so it shows the same notice as the agreement links.
    public void openCustomerService(Activity activity) {
        Toast.makeText(activity, R.string.PageUnavailable, Toast.LENGTH_SHORT).show();
    }

    public static String getApplicationId() {
        return applicationContext.getPackageName();
    }

    public static File getFilesDirFixed() {
        return applicationContext.getFilesDir();
    }

    public static File getFilesDirFixed(String name) {
        File dir = new File(getFilesDirFixed(), name);
        // The mkdirs result is ignored, so the returned directory exists only if it could be
        // created.
        dir.mkdirs();
        return dir;
    }
}

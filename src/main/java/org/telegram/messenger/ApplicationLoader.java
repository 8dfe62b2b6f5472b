package org.telegram.messenger;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
        applicationLoaderInstance = this;
        applicationContext = getApplicationContext();
        applicationHandler = new Handler(Looper.getMainLooper());
        GatGameShield.start();
        super.onCreate();
        GatYataiSelectionState.registerLifecycle(new ForegroundDetector(this));
    }

    public static void postInitApplication() {
    }

    // The service address isn't known in this tree; the login footer's contact is a mail address, so this opens mail.
    public void openCustomerService(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.PageUnavailable, Toast.LENGTH_SHORT).show();
        }
    }

    public static String getApplicationId() {
        return applicationContext.getPackageName();
    }

    public static File getFilesDirFixed() {
        return applicationContext.getFilesDir();
    }

    public static File getFilesDirFixed(String name) {
        File dir = new File(getFilesDirFixed(), name);
        dir.mkdirs();
        return dir;
    }
}

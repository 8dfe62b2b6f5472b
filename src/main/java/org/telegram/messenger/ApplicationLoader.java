package org.telegram.messenger;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class ApplicationLoader extends Application {
    public static volatile Context applicationContext;
    public static volatile Handler applicationHandler;
    public static ApplicationLoader applicationLoaderInstance;
    public static volatile boolean mainInterfacePaused = true;
    private static volatile boolean applicationInited;

    @Override
    public void onCreate() {
        applicationLoaderInstance = this;
        applicationContext = getApplicationContext();
        applicationHandler = new Handler(Looper.getMainLooper());
        GatGameShield.start();
        super.onCreate();
        postInitApplication();
    }

    public static void postInitApplication() {
        if (applicationInited || applicationContext == null) {
            return;
        }
        applicationInited = true;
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

package org.telegram.start;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The app's application under Robolectric (robolectric.properties). Each test is a new process whose statics
 * outlive the one before: the display statics are read from this process's context as a fresh class load would,
 * and the activities a test leaves open are destroyed when it ends, so they don't stay the singletons' observers.
 */
public class TestApplicationLoader extends ApplicationLoader implements TestLifecycleApplication, Application.ActivityLifecycleCallbacks {
    private final ArrayList<Activity> open = new ArrayList<>();

    @Override
    public void onCreate() {
        registerActivityLifecycleCallbacks(this);
        super.onCreate();
        AndroidUtilities.checkDisplaySize(this, null);
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        for (Activity activity : new ArrayList<>(open)) {
            if (!activity.isDestroyed()) {
                ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        open.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        open.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}

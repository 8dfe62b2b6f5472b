package org.telegram.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.ui.GatSplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Starts the program as the launcher does: the manifest's launcher activity, then whatever it hands over to. */
public class AppStart {
    public final ActivityController<GatSplashActivity> splash;
    public final Intent handover;

    private AppStart(ActivityController<GatSplashActivity> splash, Intent handover) {
        this.splash = splash;
        this.handover = handover;
    }

    public static AppStart launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<GatSplashActivity> splash = Robolectric.buildActivity(GatSplashActivity.class, launcher).setup();
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        return new AppStart(splash, next);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> startNext() throws ClassNotFoundException {
        Class<T> clazz = (Class<T>) Class.forName(handover.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(clazz, handover).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        int width = view.getWidth() > 0 ? view.getWidth() : 720;
        int height = view.getHeight() > 0 ? view.getHeight() : 1280;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

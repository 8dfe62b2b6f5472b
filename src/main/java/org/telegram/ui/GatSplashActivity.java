/*
 * Shows a full-screen splash image drawn edge to edge behind transparent system bars. After 1500
 * ms on the main looper, it forwards its own launch intent to LaunchActivity without animation and
 * then finishes. The opened flag and the callback removal in onDestroy stop the hand-off from
 * running twice or after the activity is gone.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import org.telegram.messenger.R;

public class GatSplashActivity extends Activity {
    private static final long DISPLAY_DURATION_MS = 1500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable openAppRunnable = this::openApp;
    /**
     * Set once openApp has started LaunchActivity; it guards against a second launch.
     */
    private boolean opened;

    // 启动壳只负责全屏图片展示，不承载任何业务逻辑。
    private void configureFullScreen() {
        Window window = getWindow();
        int ui = 0;
        ui |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        ui |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        ui |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The light navigation bar flag exists only from Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ui |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(ui);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // From Android Q the system may tint transparent bars for contrast; turning this off keeps
        // them fully clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    private void openApp() {
        if (opened || isFinishing()) {
            return;
        }
        opened = true;
        // Copying the launch intent carries its action, data and extras through to LaunchActivity.
        Intent intent = new Intent(getIntent());
        intent.setClass(this, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // Together with FLAG_ACTIVITY_NO_ANIMATION, this removes both the enter and exit
        // transitions.
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFullScreen();

        ImageView splashImage = new ImageView(this);
        splashImage.setImageResource(R.drawable.gat_splash_screen);
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashImage.setBackgroundColor(Color.rgb(50, 142, 229));
        setContentView(splashImage);

        handler.postDelayed(openAppRunnable, DISPLAY_DURATION_MS);
    }

    @Override
    protected void onDestroy() {
        // Without this, the delayed runnable could still fire after the activity is destroyed, for
        // example when the user leaves before the 1500 ms have passed.
        handler.removeCallbacks(openAppRunnable);
        super.onDestroy();
    }
}

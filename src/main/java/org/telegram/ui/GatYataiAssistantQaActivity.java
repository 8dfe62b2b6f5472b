/*
 * Debug-only activity that shows GatYataiAssistantActivity's view in a chosen starting state. It
 * reads a mode name from an intent string extra and maps it to an index from 0 to 6, with 7 as the
 * fallback. It styles the window and rebuilds the content view on creation and on each new intent.
 * In non-debug builds it finishes immediately from either entry point.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import apkmanager.stringen.decode.StringDecoder;

import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;

public class GatYataiAssistantQaActivity extends Activity {

    /**
     * Access depends only on BuildVars.DEBUG_VERSION.
     */
    private boolean isQaAllowed() {
        return BuildVars.DEBUG_VERSION;
    }

    /**
     * Returns 7 when the intent or the extra is missing or empty, or when the value matches no
     * known name.
     */
    private int resolveMode() {
        String value = getIntent() != null ? getIntent().getStringExtra(StringDecoder._se_v1("").intern()) : null;
        if (TextUtils.isEmpty(value)) {
            return 7;
        }
        // Locale.US keeps the lowercasing the same on every device locale, so names match
        // regardless of the user's language.
        String mode = value.trim().toLowerCase(Locale.US);
        // Each mode accepts two spellings
        if (mode.equals(StringDecoder._se_v1("").intern()) || mode.equals(StringDecoder._se_v1("").intern())) {
            return 0;
        }
        if (mode.equals(StringDecoder._se_v1("").intern()) || mode.equals(StringDecoder._se_v1("").intern())) {
            return 1;
        }
        if (mode.equals(StringDecoder._se_v1("").intern()) || mode.equals(StringDecoder._se_v1("").intern())) {
            return 2;
        }
        if (mode.equals(StringDecoder._se_v1("").intern()) || mode.equals(StringDecoder._se_v1("").intern())) {
            return 3;
        }
        if (mode.equals(StringDecoder._se_v1("").intern()) || mode.equals(StringDecoder._se_v1("").intern())) {
            return 4;
        }
        if (mode.equals(StringDecoder._se_v1("").intern()) || mode.equals(StringDecoder._se_v1("").intern())) {
            return 5;
        }
        if (mode.equals(StringDecoder._se_v1("").intern()) || mode.equals(StringDecoder._se_v1("").intern())) {
            return 6;
        }
        return 7;
    }

    /**
     * Makes both system bars white and sets the light-bar flags so their icons are drawn dark and
     * stay visible.
     */
    private void configureWindow() {
        Window window = getWindow();
        window.setStatusBarColor(0xffffffff);
        window.setNavigationBarColor(0xffffffff);
        // Display cutout mode exists only from API 28. Short-edges lets content extend into a
        // notch along the short screen edges.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The light navigation bar flag is only available from API 26, so older devices get only
        // the light status bar.
        if (Build.VERSION.SDK_INT >= 26) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isQaAllowed()) {
            finish();
            return;
        }
        configureWindow();
        // Refreshes AndroidUtilities' display metrics for the current configuration before the
        // view is created.
        AndroidUtilities.checkDisplaySize(this, getResources().getConfiguration());
        setContentView(new GatYataiAssistantActivity().setInitialStateForQa(resolveMode()).createView(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!isQaAllowed()) {
            finish();
            return;
        }
        // Without setIntent, getIntent would keep returning the first intent and resolveMode would
        // ignore the new mode.
        setIntent(intent);
        // Builds a fresh assistant instance rather than reusing the old one, so no earlier state
        // carries over.
        setContentView(new GatYataiAssistantActivity().setInitialStateForQa(resolveMode()).createView(this));
    }
}

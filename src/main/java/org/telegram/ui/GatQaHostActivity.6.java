package org.telegram.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.window.OnBackInvokedCallback;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatQaHostActivity extends Activity {
    private ActionBarLayout actionBarLayout;
    private OnBackInvokedCallback backInvokedCallback;
    private boolean replacingFragments;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isQaAllowed()) {
            finish();
            return;
        }

        ApplicationLoader.postInitApplication();
        configureWindow();
        AndroidUtilities.checkDisplaySize(this, getResources().getConfiguration());

        android.widget.FrameLayout rootView = new android.widget.FrameLayout(this);
        rootView.setBackgroundColor(Color.WHITE);
        actionBarLayout = new ActionBarLayout(this, false);
        actionBarLayout.setFragmentStack(new ArrayList<>());
        actionBarLayout.setFragmentStackChangedListener(() -> {
            if (replacingFragments || isFinishing()) {
                return;
            }
            if (actionBarLayout != null && actionBarLayout.getFragmentStack().isEmpty()) {
                finish();
            }
        });
        rootView.addView(actionBarLayout, LayoutHelper.createFrame(-1, -1.0F));
        setContentView(rootView);

        registerBackCallback();
        if (!addInitialFragments(getIntent())) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        if (!isQaAllowed() || actionBarLayout == null) {
            return;
        }

        replacingFragments = true;
        try {
            actionBarLayout.removeAllFragments();
            if (!addInitialFragments(intent)) {
                finish();
            }
        } finally {
            replacingFragments = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyEdgeToEdgeSystemUi();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (actionBarLayout == null || actionBarLayout.getFragmentStack().isEmpty()) {
            return;
        }
        BaseFragment fragment = actionBarLayout.getLastFragment();
        if (fragment != null) {
            fragment.onActivityResultFragment(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        handleQaBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= 33 && backInvokedCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backInvokedCallback);
            backInvokedCallback = null;
        }
        super.onDestroy();
    }

    private void registerBackCallback() {
        if (Build.VERSION.SDK_INT >= 33 && backInvokedCallback == null) {
            backInvokedCallback = this::handleQaBackPressed;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    backInvokedCallback);
        }
    }

    private void prepareGatLockQa(android.content.Intent intent, String sourceScreen) {
        android.content.SharedPreferences sharedPreferences = getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE);
        boolean stateless = intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true);
        sharedPreferences.edit()
                .putBoolean(StringDecoder._se_v1("").intern(), stateless)
                .putString(StringDecoder._se_v1("").intern(), sourceScreen)
                .apply();
    }

    private void prepareGatSecurityQa(android.content.Intent intent, String sourceScreen) {
        android.content.SharedPreferences sharedPreferences = getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE);
        boolean stateless = intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true);
        sharedPreferences.edit()
                .putBoolean(StringDecoder._se_v1("").intern(), stateless)
                .putString(StringDecoder._se_v1("").intern(), sourceScreen)
                .apply();
    }

    private void prepareGatSettingsQa(android.content.Intent intent, String sourceScreen) {
        String focusSection = intent != null ? intent.getStringExtra(StringDecoder._se_v1("").intern()) : null;
        if (TextUtils.isEmpty(focusSection)) {
            if (StringDecoder._se_v1("").intern().equals(sourceScreen)) {
                focusSection = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(sourceScreen)) {
                focusSection = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(sourceScreen)) {
                focusSection = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(sourceScreen)) {
                focusSection = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(sourceScreen)) {
                focusSection = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(sourceScreen)) {
                focusSection = StringDecoder._se_v1("").intern();
            } else {
                focusSection = "";
            }
        }
        android.content.SharedPreferences sharedPreferences = getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE);
        boolean stateless = intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true);
        sharedPreferences.edit()
                .putBoolean(StringDecoder._se_v1("").intern(), stateless)
                .putString(StringDecoder._se_v1("").intern(), focusSection)
                .apply();
    }

    private void prepareGatPersonalInfoQa(android.content.Intent intent) {
        String mode = intent != null ? intent.getStringExtra(StringDecoder._se_v1("").intern()) : null;
        if (TextUtils.isEmpty(mode)) {
            mode = StringDecoder._se_v1("").intern();
        }
        android.content.SharedPreferences sharedPreferences = getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE);
        boolean stateless = intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true);
        sharedPreferences.edit()
                .putBoolean(StringDecoder._se_v1("").intern(), stateless)
                .putString(StringDecoder._se_v1("").intern(), mode)
                .apply();
    }

    private void prepareGatMineQa(android.content.Intent intent) {
        android.content.SharedPreferences sharedPreferences = getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE);
        boolean stateless = intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true);
        sharedPreferences.edit()
                .putBoolean(StringDecoder._se_v1("").intern(), stateless)
                .remove(StringDecoder._se_v1("").intern())
                .remove(StringDecoder._se_v1("").intern())
                .apply();
    }

    private void prepareGatMineInviteQa(android.content.Intent intent, String sourceScreen) {
        android.content.SharedPreferences sharedPreferences = getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE);
        boolean stateless = intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true);
        sharedPreferences.edit()
                .putBoolean(StringDecoder._se_v1("").intern(), stateless)
                .putBoolean(StringDecoder._se_v1("").intern(), true)
                .putString(StringDecoder._se_v1("").intern(), sourceScreen)
                .apply();
    }

    // Screens that are opened on top of the mine screen
    private boolean shouldAddMineParent(String childScreen) {
        return childScreen.equals(StringDecoder._se_v1("").intern())
                || childScreen.equals(StringDecoder._se_v1("").intern())
                || childScreen.equals(StringDecoder._se_v1("").intern())
                || childScreen.equals(StringDecoder._se_v1("").intern())
                || childScreen.equals(StringDecoder._se_v1("").intern())
                || childScreen.equals(StringDecoder._se_v1("").intern())
                || childScreen.equals(StringDecoder._se_v1("").intern())
                || childScreen.equals(StringDecoder._se_v1("").intern());
    }

}

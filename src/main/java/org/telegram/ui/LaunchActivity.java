/*
 * Single activity that hosts an ActionBarLayout fragment stack and chooses between login and the
 * main tabs. route sends an account that is not activated to GatLoginActivity and finishes;
 * otherwise it makes sure MainTabsActivity sits in the stack and watches the selected account's
 * mainUserInfoChanged to bounce back to login on sign-out. A global appUpdateAvailable observer
 * shows the update dialog. An app lock adds a passcode overlay over the stack, shown on resume
 * when the app is locked or has been paused longer than autoLockIn seconds, and hidden once
 * SharedConfig.checkPasscode accepts the input. Activity results, permission results and back
 * presses go to the top fragment.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppVersionUpdaterController;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BetaUpdate;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

import java.util.ArrayList;

public class LaunchActivity extends Activity implements NotificationCenter.NotificationCenterDelegate {
    private ActionBarLayout actionBarLayout;
    private FrameLayout rootView;
    private LinearLayout passcodeView;
    private EditText passcodeInput;
    private TextView passcodeTitle;
    /**
     * -1 means no account is observed; route and stopObserving keep at most one
     * mainUserInfoChanged registration alive.
     */
    private int observedAccount = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Display metrics are refreshed before any dp-sized views below are built.
        AndroidUtilities.checkDisplaySize(this, getResources().getConfiguration());

        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(Color.WHITE);
        actionBarLayout = new ActionBarLayout(this, true);
        actionBarLayout.setFragmentStack(new ArrayList<>());
        rootView.addView(actionBarLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        setContentView(rootView);
        // The lock is forced only on a fresh start; a recreated activity keeps the appLocked value
        // it already had.
        if (savedInstanceState == null && GatLockPasswordController.isEnabled()) {
            SharedConfig.appLocked = true;
        }
        route();
        // route may already have finished the activity through openLogin, in which case no
        // observer is added and no update check runs.
        if (!isFinishing()) {
            NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.appUpdateAvailable);
            AppVersionUpdaterController.getInstance().checkForUpdate(false, null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The login-done action arrives here on the existing activity, so the sign-in state is
        // checked again for the new intent.
        route();
    }

    // The launcher intent and the login-done action both end here: the sign-in state decides the screen.
    private void route() {
        int account = UserConfig.selectedAccount;
        if (!UserConfig.getInstance(account).isClientActivated()) {
            openLogin();
            return;
        }
        // Re-registers only when the selected account changed; e.g. moving from account 0 to 1
        // first removes the observer on 0, so no stale or duplicate registration remains.
        if (observedAccount != account) {
            stopObserving();
            observedAccount = account;
            NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.mainUserInfoChanged);
        }
        // An existing MainTabsActivity is left alone, so repeated routing keeps its tabs and their
        // state.
        if (actionBarLayout.findFragment(MainTabsActivity.class) == null) {
            actionBarLayout.removeAllFragments();
            actionBarLayout.addFragmentToStack(new MainTabsActivity());
        }
    }

    private void openLogin() {
        // Dropping the observer first stops a later mainUserInfoChanged from launching login a
        // second time.
        stopObserving();
        actionBarLayout.removeAllFragments();
        Intent intent = new Intent(this, GatLoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task, so back from the login screen cannot return
        // to this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void stopObserving() {
        if (observedAccount >= 0) {
            NotificationCenter.getInstance(observedAccount).removeObserver(this, NotificationCenter.mainUserInfoChanged);
            observedAccount = -1;
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Only a switch to a non-activated account leads to login; the isFinishing check prevents
        // a second launch while the first is under way.
        if (id == NotificationCenter.mainUserInfoChanged && !UserConfig.getInstance(account).isClientActivated() && !isFinishing()) {
            openLogin();
        } else if (id == NotificationCenter.appUpdateAvailable) {
            BetaUpdate update = AppVersionUpdaterController.getInstance().getUpdate();
            if (update != null) {
                AppVersionUpdaterController.getInstance().showUpdateDialog(this, update);
            }
        }
    }

    public ActionBarLayout getActionBarLayout() {
        return actionBarLayout;
    }

    public void showPasscodeActivity(boolean fingerprint, boolean animated, int x, int y, Runnable onShow, Runnable onStart) {
        // The waiting flag is saved before anything is shown; onStart runs before the overlay
        // appears and onShow after it is fully visible, at the end of the animation or at once.
        SharedConfig.isWaitingForPasscodeEnter = true;
        SharedConfig.saveConfig();
        if (onStart != null) {
            onStart.run();
        }
        // The overlay is built once and reused by every later lock.
        if (passcodeView == null) {
            createPasscodeView();
        }
        passcodeTitle.setText(LocaleController.getString(R.string.EnterPasscode));
        // passcodeType 0 gets a numeric password keyboard, any other value a text password field.
        passcodeInput.setInputType(SharedConfig.passcodeType == 0 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passcodeInput.setText("");
        passcodeView.setVisibility(View.VISIBLE);
        passcodeView.bringToFront();
        passcodeInput.requestFocus();
        passcodeView.animate().cancel();
        if (animated) {
            // A negative coordinate centres the grow animation; e.g. x = -1 on a 1080 px wide root
            // gives pivot 540.
            passcodeView.setPivotX(x >= 0 ? x : rootView.getWidth() / 2f);
            passcodeView.setPivotY(y >= 0 ? y : rootView.getHeight() / 2f);
            passcodeView.setAlpha(0f);
            passcodeView.setScaleX(0.1f);
            passcodeView.setScaleY(0.1f);
            passcodeView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(250).withEndAction(onShow).start();
        } else {
            passcodeView.setAlpha(1f);
            passcodeView.setScaleX(1f);
            passcodeView.setScaleY(1f);
            if (onShow != null) {
                onShow.run();
            }
        }
    }

    private void createPasscodeView() {
        passcodeView = new LinearLayout(this);
        passcodeView.setOrientation(LinearLayout.VERTICAL);
        passcodeView.setGravity(Gravity.CENTER_HORIZONTAL);
        passcodeView.setBackgroundColor(0xFF2B3DDF);
        // Being clickable, the full-screen overlay swallows touches so the fragments underneath
        // cannot be used while locked.
        passcodeView.setClickable(true);
        passcodeView.setPadding(AndroidUtilities.dp(40), AndroidUtilities.dp(120), AndroidUtilities.dp(40), 0);

        ImageView lock = new ImageView(this);
        lock.setImageResource(R.drawable.ic_gat_password);
        lock.setColorFilter(Color.WHITE);
        passcodeView.addView(lock, LayoutHelper.createLinear(48, 48));

        passcodeTitle = new TextView(this);
        passcodeTitle.setTextColor(Color.WHITE);
        passcodeTitle.setTextSize(18);
        passcodeTitle.setGravity(Gravity.CENTER);
        passcodeView.addView(passcodeTitle, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 20, 0, 20));

        passcodeInput = new EditText(this);
        passcodeInput.setTextColor(0xFF333333);
        passcodeInput.setTextSize(20);
        passcodeInput.setGravity(Gravity.CENTER);
        passcodeInput.setSingleLine(true);
        passcodeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passcodeInput.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(25), Color.WHITE));
        // Any editor action, not only DONE, submits the passcode, and returning true keeps the
        // keyboard's default handling out.
        passcodeInput.setOnEditorActionListener((v, actionId, event) -> {
            checkPasscode();
            return true;
        });
        passcodeView.addView(passcodeInput, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50));

        TextView done = new TextView(this);
        done.setText(android.R.string.ok);
        done.setTextColor(0xFF2B3DDF);
        done.setTextSize(16);
        done.setGravity(Gravity.CENTER);
        done.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(22), Color.WHITE));
        done.setOnClickListener(v -> checkPasscode());
        passcodeView.addView(done, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44, 0, 24, 0, 0));

        rootView.addView(passcodeView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    private void checkPasscode() {
        // A wrong entry clears the field, switches the title to WrongPasscode and vibrates; the
        // overlay stays up.
        if (!SharedConfig.checkPasscode(passcodeInput.getText().toString())) {
            passcodeInput.setText("");
            passcodeTitle.setText(LocaleController.getString(R.string.WrongPasscode));
            AndroidUtilities.vibrate(passcodeInput);
            return;
        }
        // Both lock flags are cleared and saved, so the next onResume does not show the overlay
        // again.
        SharedConfig.appLocked = false;
        SharedConfig.isWaitingForPasscodeEnter = false;
        SharedConfig.saveConfig();
        AndroidUtilities.hideKeyboard(passcodeInput);
        passcodeView.animate().cancel();
        passcodeView.setVisibility(View.GONE);
    }

    private boolean passcodeVisible() {
        return passcodeView != null && passcodeView.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationLoader.mainInterfacePaused = false;
        actionBarLayout.onResume();
        // Times are seconds of elapsedRealtime; e.g. paused at 1000, resumed at 1065 with
        // autoLockIn 60 gives 65 >= 60, so the app locks. A lastPauseTime of 0 means no pause was
        // recorded.
        if (GatLockPasswordController.isEnabled() && !SharedConfig.appLocked && SharedConfig.lastPauseTime != 0 && SharedConfig.autoLockIn > 0
                && SystemClock.elapsedRealtime() / 1000 - SharedConfig.lastPauseTime >= SharedConfig.autoLockIn) {
            SharedConfig.appLocked = true;
        }
        // Clearing the pause time keeps the same pause from being counted on a later resume.
        SharedConfig.lastPauseTime = 0;
        // The overlay appears without animation and without callbacks, and only if it is not
        // already up.
        if (GatLockPasswordController.isEnabled() && SharedConfig.appLocked && !passcodeVisible()) {
            showPasscodeActivity(false, false, -1, -1, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationLoader.mainInterfacePaused = true;
        actionBarLayout.onPause();
        if (GatLockPasswordController.isEnabled()) {
            // The pause moment is saved as whole seconds since boot, which onResume compares
            // against autoLockIn.
            SharedConfig.lastPauseTime = (int) (SystemClock.elapsedRealtime() / 1000);
            SharedConfig.saveConfig();
        }
    }

    @Override
    protected void onDestroy() {
        stopObserving();
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.appUpdateAvailable);
        actionBarLayout.removeAllFragments();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach only the top fragment; MainTabsActivity passes them on to its current tab.
        BaseFragment fragment = actionBarLayout.getLastFragment();
        if (fragment != null) {
            fragment.onActivityResultFragment(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BaseFragment fragment = actionBarLayout.getLastFragment();
        if (fragment != null) {
            fragment.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // While the lock is up, back sends the task to the background instead of closing the
        // overlay or popping fragments.
        if (passcodeVisible()) {
            moveTaskToBack(true);
            return;
        }
        // The activity's default back handling runs only when the layout's onBackPressed returns
        // false.
        if (!actionBarLayout.onBackPressed()) {
            super.onBackPressed();
        }
    }
}

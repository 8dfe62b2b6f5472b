/*
 * Manages a local app passcode kept in SharedConfig and a draggable floating button that locks the
 * app when tapped. addFloatingLockButton finds or creates one tagged ImageView per activity and
 * records it in a weak-reference registry. It then attaches the button to the given FrameLayout,
 * restores its saved position and binds the drag listener. Passcode changes walk that registry to
 * refresh each live button's visibility. Setting a passcode salts and hashes it with SHA-256 into
 * SharedConfig and stores its length in a preferences file. Button positions are saved as 0..1
 * ratios of the allowed travel range, so they stay valid when the layout size changes.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class GatLockPasswordController {

        private static final String LOCK_PASSWORD_PREFS = "";
        private static final String PASSCODE_LENGTH = "";
        private static final String FLOATING_LOCK_TAG = "";
        private static final String FLOATING_LOCK_POSITION_PREFS = "";
        private static final String FLOATING_LOCK_X_RATIO = "";
        private static final String FLOATING_LOCK_Y_RATIO = "";
        /**
         * Weak references to every registered lock button in all activities, so views can be
         * collected without being unregistered. Access is guarded by synchronizing on the list
         * itself. Cleared entries are pruned by index during each reverse scan.
         */
        private static final ArrayList<WeakReference<ImageView>> floatingLockButtons = new ArrayList<>();

        private GatLockPasswordController() {
        }

        /**
         * Returns the one lock button for the fragment's activity, reusing an existing one when it
         * can find one. parent must not be null: it supplies the context, the fallback root and
         * the container the button ends up in.
         */
        public static ImageView addFloatingLockButton(BaseFragment fragment, FrameLayout parent, int top, int left) {
                // The fragment's activity is tried first; if that is null, the activity is
                // resolved from the parent's context.
                Activity activity = fragment == null ? null : fragment.getParentActivity();
                if (activity == null) {
                        activity = AndroidUtilities.findActivity(parent.getContext());
                }
                // Searching the whole decor view finds a button already attached under a different
                // parent in the same window, not only one inside parent.
                View searchRoot = activity != null && activity.getWindow() != null ? activity.getWindow().getDecorView() : parent.getRootView();
                View existing = searchRoot == null ? null : searchRoot.findViewWithTag(StringDecoder._se_v1("").intern());
                if (!(existing instanceof ImageView)) {
                        // If the window-wide search found nothing usable, the parent's own subtree
                        // is searched.
                        existing = parent.findViewWithTag(StringDecoder._se_v1("").intern());
                }
                // Without an activity, registered buttons cannot be matched to a window, so the
                // registry scan is skipped.
                if (activity != null) {
                        synchronized (floatingLockButtons) {
                                // The scan runs backwards so removing index i does not shift
                                // entries still to be visited.
                                for (int i = floatingLockButtons.size() - 1; i >= 0; i--) {
                                        ImageView button = floatingLockButtons.get(i).get();
                                        if (button == null) {
                                                floatingLockButtons.remove(i);
                                        } else if (AndroidUtilities.findActivity(button.getContext()) == activity) {
                                                // When no tagged view was found, the first live
                                                // registered button of this activity in reverse
                                                // order (the most recently added) is adopted. Every
                                                // other button of the same activity is detached from
                                                // its parent and dropped from the registry, leaving
                                                // a single button.
                                                if (!(existing instanceof ImageView)) {
                                                        existing = button;
                                                } else if (button != existing) {
                                                        if (button.getParent() instanceof ViewGroup) {
                                                                ((ViewGroup) button.getParent()).removeView(button);
                                                        }
                                                        floatingLockButtons.remove(i);
                                                }
                                        }
                                }
                        }
                }
                // Reuse path. Registering again does nothing if the button is already listed. The
                // click listener is rebound so it captures the current fragment.
                if (existing instanceof ImageView) {
                        ImageView lockButton = (ImageView) existing;
                        registerFloatingLockButton(lockButton);
                        lockButton.setOnClickListener(v -> lockNow(fragment, lockButton));
                        attachFloatingLockButton(parent, lockButton, top, left);
                        bindFloatingLockDrag(parent, lockButton);
                        updateFloatingLockButton(lockButton);
                        return lockButton;
                }

                // Creation path, used when no button exists for this activity yet.
                Context context = parent.getContext();
                ImageView lockButton = new ImageView(context);
                lockButton.setTag(StringDecoder._se_v1("").intern());
                lockButton.setImageResource(R.drawable.outline_header_lock_24);
                // The icon is tinted opaque blue; the near-opaque white background has an 18dp
                // corner radius, half of the 36dp button size, so it draws as a circle.
                lockButton.setColorFilter(0xff2f83d7);
                lockButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(18), 0xefffffff));
                // 8dp of padding on each side of the 36dp frame leaves a 20dp content area.
                lockButton.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
                lockButton.setScaleType(ImageView.ScaleType.CENTER);
                lockButton.setContentDescription(StringDecoder._se_v1("").intern());
                lockButton.setClickable(true);
                registerFloatingLockButton(lockButton);
                lockButton.setOnClickListener(v -> lockNow(fragment, lockButton));
                // Attaching comes before binding the drag listener, because the listener reads the
                // FrameLayout.LayoutParams that attaching installs.
                attachFloatingLockButton(parent, lockButton, top, left);
                bindFloatingLockDrag(parent, lockButton);
                updateFloatingLockButton(lockButton);
                return lockButton;
        }

        /**
         * Moves the button into parent, detaching it first from any other parent, because a view
         * can only have one parent. It then applies default margins and schedules restoration of
         * the saved position.
         */
        private static void attachFloatingLockButton(FrameLayout parent, ImageView lockButton, int top, int left) {
                if (lockButton.getParent() instanceof ViewGroup && lockButton.getParent() != parent) {
                        ((ViewGroup) lockButton.getParent()).removeView(lockButton);
                }
                // A 36x36 frame anchored top-left, with the given left and top margins as the
                // default position.
                FrameLayout.LayoutParams params = LayoutHelper.createFrame(36, 36, Gravity.LEFT | Gravity.TOP, left, top, 0, 0);
                // A button already inside parent only gets new params; adding it again would
                // throw, since it already has a parent.
                if (lockButton.getParent() == parent) {
                        lockButton.setLayoutParams(params);
                } else {
                        parent.addView(lockButton, params);
                }
                // Runs after the defaults are set, so a saved position (or clamping of the
                // defaults) overrides them once layout has happened.
                restoreFloatingLockPosition(parent, lockButton);
        }

        /**
         * Uses the default margins top 38 and left 64.
         */
        public static ImageView ensureFloatingLockButton(BaseFragment fragment, FrameLayout parent) {
                return addFloatingLockButton(fragment, parent, 38, 64);
        }

        /**
         * Maps SharedConfig.autoLockIn seconds back to a key; it is the inverse of updateAutoLock.
         * The recognised values are 0, 300, 1800, 3600, 10800 and 21600. Because both methods fall
         * back to the 30 minute entry, an unrecognised value round-trips as 1800.
         */
        static String autoLockKey() {
                if (SharedConfig.autoLockIn == 0) {
                        return StringDecoder._se_v1("").intern();
                }
                if (SharedConfig.autoLockIn == 5 * 60) {
                        return StringDecoder._se_v1("").intern();
                }
                // The 30 minute key is also the fallback for unknown values
                String halfHourKey = StringDecoder._se_v1("").intern();
                if (SharedConfig.autoLockIn == 30 * 60) {
                        return halfHourKey;
                }
                if (SharedConfig.autoLockIn == 60 * 60) {
                        return StringDecoder._se_v1("").intern();
                }
                if (SharedConfig.autoLockIn == 3 * 60 * 60) {
                        return StringDecoder._se_v1("").intern();
                }
                if (SharedConfig.autoLockIn == 6 * 60 * 60) {
                        return StringDecoder._se_v1("").intern();
                }
                return halfHourKey;
        }

        /**
         * Each call installs a new listener with fresh gesture state, replacing any earlier one.
         */
        private static void bindFloatingLockDrag(FrameLayout parent, ImageView lockButton) {
                lockButton.setOnTouchListener(new FloatingLockDragTouchListener(parent, lockButton));
        }

        /**
         * Limits a stored or computed ratio to the range 0..1, so an out-of-range saved value
         * cannot place the button outside its bounds.
         */
        private static float clampRatio(float ratio) {
                return Math.max(0f, Math.min(1f, ratio));
        }

        /**
         * Clears the hash and salt, so isEnabled becomes false. It also resets retry state,
         * unlocks the app and restores the 30 minute auto-lock. Removing the stored length makes
         * passcodeLength fall back to its defaults.
         */
        static void disableLocalPasscode() {
                SharedConfig.passcodeHash = "";
                SharedConfig.passcodeSalt = new byte[0];
                SharedConfig.passcodeRetryInMs = 0;
                SharedConfig.badPasscodeTries = 0;
                SharedConfig.appLocked = false;
                SharedConfig.lastPauseTime = 0;
                SharedConfig.autoLockIn = 30 * 60;
                SharedConfig.isWaitingForPasscodeEnter = false;
                // With no application context the stored length is left in place, but SharedConfig
                // is still saved below.
                if (ApplicationLoader.applicationContext != null) {
                        ApplicationLoader.applicationContext
                                .getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE)
                                .edit()
                                .remove(StringDecoder._se_v1("").intern())
                                .apply();
                }
                SharedConfig.saveConfig();
                // Refreshing after the hash is cleared hides every registered button.
                refreshFloatingLockButtons();
        }

        /**
         * Returns {minX, minY, maxLeft, maxTop} in parent coordinates, for the button's left/top
         * margins. It starts from the parent's size, then narrows to the visible display frame,
         * then to the system window insets. Example: parent at screen x 0, 1080 wide, button 100
         * wide gives maxLeft 980. A 40px right inset on a 1080-wide root at x 0 narrows it to 1080
         * - 40 - 0 - 100 = 940.
         */
        private static int[] floatingLockBounds(FrameLayout parent, ImageView lockButton) {
                int maxX = parent.getWidth();
                int maxY = parent.getHeight();
                // Before the first layout the button reports width 0, so the 36dp default size is
                // used instead.
                int buttonWidth = lockButton.getWidth() > 0 ? lockButton.getWidth() : AndroidUtilities.dp(36);
                int buttonHeight = lockButton.getHeight() > 0 ? lockButton.getHeight() : AndroidUtilities.dp(36);
                int minX = 0;
                int minY = 0;
                int maxLeft = Math.max(minX, maxX - buttonWidth);
                int maxTop = Math.max(minY, maxY - buttonHeight);
                int[] parentLocation = new int[2];
                // The parent's screen position converts the screen-space rectangles below into
                // parent coordinates.
                parent.getLocationOnScreen(parentLocation);

                Rect visibleRect = new Rect();
                parent.getWindowVisibleDisplayFrame(visibleRect);
                minX = Math.max(minX, visibleRect.left - parentLocation[0]);
                minY = Math.max(minY, visibleRect.top - parentLocation[1]);
                maxLeft = Math.min(maxLeft, visibleRect.right - parentLocation[0] - buttonWidth);
                maxTop = Math.min(maxTop, visibleRect.bottom - parentLocation[1] - buttonHeight);

                WindowInsets insets = parent.getRootWindowInsets();
                if (insets != null) {
                        int[] rootLocation = new int[2];
                        View rootView = parent.getRootView();
                        rootView.getLocationOnScreen(rootLocation);
                        minX = Math.max(minX, rootLocation[0] + insets.getSystemWindowInsetLeft() - parentLocation[0]);
                        minY = Math.max(minY, rootLocation[1] + insets.getSystemWindowInsetTop() - parentLocation[1]);
                        maxLeft = Math.min(maxLeft, rootLocation[0] + rootView.getWidth() - insets.getSystemWindowInsetRight() - parentLocation[0] - buttonWidth);
                        maxTop = Math.min(maxTop, rootLocation[1] + rootView.getHeight() - insets.getSystemWindowInsetBottom() - parentLocation[1] - buttonHeight);
                }
                // If the limits crossed (area smaller than the button), the maximums collapse onto
                // the minimums. Clamping then yields the minimum, and the saved-ratio range
                // becomes 0.
                maxLeft = Math.max(minX, maxLeft);
                maxTop = Math.max(minY, maxTop);
                return new int[]{minX, minY, maxLeft, maxTop};
        }

        /**
         * Private preferences file that holds the two position ratios.
         */
        private static SharedPreferences floatingLockPositionPreferences(Context context) {
                return context.getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE);
        }

        /**
         * A passcode counts as set only when the hash is non-null and non-empty.
         */
        static boolean isEnabled() {
                return SharedConfig.passcodeHash != null && SharedConfig.passcodeHash.length() > 0;
        }

        /**
         * Locks immediately. It does nothing when no passcode is set or no activity is found. When
         * a fragment is given, only its activity is used, even if that is null.
         */
        static void lockNow(BaseFragment fragment, View source) {
                if (!isEnabled()) {
                        return;
                }
                Activity activity = fragment != null ? fragment.getParentActivity() : AndroidUtilities.findActivity(source.getContext());
                if (activity == null) {
                        return;
                }
                // The locked flag is set and saved before any UI is shown, so the lock also holds
                // for the non-LaunchActivity branch.
                SharedConfig.appLocked = true;
                SharedConfig.saveConfig();
                if (activity instanceof LaunchActivity) {
                        // -1 coordinates are passed when there is no source view.
                        int cx = -1;
                        int cy = -1;
                        if (source != null) {
                                int[] location = new int[2];
                                source.getLocationInWindow(location);
                                // Centre of the source in window coordinates: location (100, 200)
                                // with a 36x36 view gives (118, 218).
                                cx = location[0] + source.getMeasuredWidth() / 2;
                                cy = location[1] + source.getMeasuredHeight() / 2;
                        }
                        ((LaunchActivity) activity).showPasscodeActivity(false, true, cx, cy, () -> {
                                if (source != null) {
                                        source.setAlpha(1f);
                                }
                        }, () -> {
                                if (source != null) {
                                        source.setAlpha(0f);
                                }
                        });
                } else {
                        // Other activities only get a short toast, although appLocked has already
                        // been saved as true.
                        Toast.makeText(activity, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                }
        }

        /**
         * Clamps the requested margins into floatingLockBounds and applies them. Right and bottom
         * margins are cleared and gravity forced to top-left, so left and top act as absolute
         * offsets. Example: bounds {0, 24, 980, 1700} with a request of (-50, 2000) gives (0,
         * 1700).
         */
        private static void moveFloatingLockButton(FrameLayout parent, ImageView lockButton, int x, int y) {
                // A button without FrameLayout params (for example, not in a FrameLayout) is left
                // untouched.
                if (!(lockButton.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
                        return;
                }
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lockButton.getLayoutParams();
                int[] bounds = floatingLockBounds(parent, lockButton);
                params.leftMargin = Math.max(bounds[0], Math.min(bounds[2], x));
                params.topMargin = Math.max(bounds[1], Math.min(bounds[3], y));
                params.rightMargin = 0;
                params.bottomMargin = 0;
                params.gravity = Gravity.LEFT | Gravity.TOP;
                lockButton.setLayoutParams(params);
                // Keeps the button drawn above siblings added after it.
                lockButton.bringToFront();
        }

        /**
         * Returns 4 or 6. A stored 4 or 6 wins; any other stored value, including the default 0,
         * is ignored. Next comes the passcode type (1 gives 6, otherwise 4), and 6 when no
         * passcode is set.
         */
        public static int passcodeLength() {
                if (ApplicationLoader.applicationContext != null) {
                        int saved = ApplicationLoader.applicationContext
                                .getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE)
                                .getInt(StringDecoder._se_v1("").intern(), 0);
                        if (saved == 4 || saved == 6) {
                                return saved;
                        }
                }
                if (isEnabled()) {
                        return SharedConfig.passcodeType == 1 ? 6 : 4;
                }
                return 6;
        }

        /**
         * Type 1 picks its own key regardless of length; otherwise the key depends on
         * passcodeLength being 6 or not.
         */
        static String passwordTypeKey() {
                if (SharedConfig.passcodeType == 1) {
                        return StringDecoder._se_v1("").intern();
                }
                return passcodeLength() == 6 ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
        }

        /**
         * Re-evaluates visibility of every live registered button on the UI thread, pruning
         * collected ones. The view work is posted because callers may not be on that thread.
         */
        private static void refreshFloatingLockButtons() {
                AndroidUtilities.runOnUIThread(() -> {
                        synchronized (floatingLockButtons) {
                                for (int i = floatingLockButtons.size() - 1; i >= 0; i--) {
                                        ImageView button = floatingLockButtons.get(i).get();
                                        if (button == null) {
                                                floatingLockButtons.remove(i);
                                        } else {
                                                updateFloatingLockButton(button);
                                        }
                                }
                        }
                });
        }

        /**
         * Adds the button once: identity comparison returns early on a duplicate, and cleared
         * entries are pruned along the way.
         */
        private static void registerFloatingLockButton(ImageView lockButton) {
                synchronized (floatingLockButtons) {
                        for (int i = floatingLockButtons.size() - 1; i >= 0; i--) {
                                ImageView old = floatingLockButtons.get(i).get();
                                if (old == null) {
                                        floatingLockButtons.remove(i);
                                } else if (old == lockButton) {
                                        return;
                                }
                        }
                        floatingLockButtons.add(new WeakReference<>(lockButton));
                }
        }

        /**
         * Positions the button after layout. Work is posted to parent so floatingLockBounds sees
         * real sizes. Each posted task first checks the button is still in parent, since it may
         * have been moved in the meantime.
         */
        private static void restoreFloatingLockPosition(FrameLayout parent, ImageView lockButton) {
                SharedPreferences prefs = floatingLockPositionPreferences(parent.getContext());
                String xRatioKey = StringDecoder._se_v1("").intern();
                String yRatioKey = StringDecoder._se_v1("").intern();
                // Without both saved ratios, the default margins are only clamped into bounds.
                if (!prefs.contains(xRatioKey) || !prefs.contains(yRatioKey)) {
                        parent.post(() -> {
                                if (lockButton.getParent() != parent) {
                                        return;
                                }
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lockButton.getLayoutParams();
                                moveFloatingLockButton(parent, lockButton, params.leftMargin, params.topMargin);
                        });
                        return;
                }
                float xRatio = prefs.getFloat(xRatioKey, 0f);
                float yRatio = prefs.getFloat(yRatioKey, 0f);
                parent.post(() -> {
                        if (lockButton.getParent() != parent) {
                                return;
                        }
                        int[] bounds = floatingLockBounds(parent, lockButton);
                        // Converts a ratio back to pixels. With bounds {0, 24, 980, 1700}: xRatio
                        // 0.5 gives 490, and yRatio 0.25 gives 24 + round(1676 × 0.25) = 443.
                        int x = bounds[0] + Math.round((bounds[2] - bounds[0]) * clampRatio(xRatio));
                        int y = bounds[1] + Math.round((bounds[3] - bounds[1]) * clampRatio(yRatio));
                        moveFloatingLockButton(parent, lockButton, x, y);
                });
        }

        /**
         * Inverse of the restore step: stores each margin as its fraction of the current travel
         * range. Example: leftMargin 490 with bounds 0..980 gives 0.5.
         */
        private static void saveFloatingLockPosition(FrameLayout parent, ImageView lockButton) {
                int[] bounds = floatingLockBounds(parent, lockButton);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lockButton.getLayoutParams();
                int xRange = bounds[2] - bounds[0];
                int yRange = bounds[3] - bounds[1];
                // A zero range (area no larger than the button) is stored as 0, avoiding a
                // division by zero.
                float xRatio = xRange == 0 ? 0f : (params.leftMargin - bounds[0]) / (float) xRange;
                float yRatio = yRange == 0 ? 0f : (params.topMargin - bounds[1]) / (float) yRange;
                floatingLockPositionPreferences(parent.getContext())
                        .edit()
                        .putFloat(StringDecoder._se_v1("").intern(), clampRatio(xRatio))
                        .putFloat(StringDecoder._se_v1("").intern(), clampRatio(yRatio))
                        .apply();
        }

        /**
         * Sets a new passcode and returns true, or logs the exception and returns false. A fresh
         * 16-byte salt from Utilities.random is generated on every call.
         */
        static boolean saveLocalPasscode(String password, String passwordType, String keepForTime) {
                try {
                        SharedConfig.passcodeSalt = new byte[16];
                        Utilities.random.nextBytes(SharedConfig.passcodeSalt);
                        byte[] passcodeBytes = password.getBytes(StandardCharsets.UTF_8);
                        // salt + passcode + salt, hashed with SHA-256
                        byte[] hashed = new byte[32 + passcodeBytes.length];
                        System.arraycopy(SharedConfig.passcodeSalt, 0, hashed, 0, 16);
                        System.arraycopy(passcodeBytes, 0, hashed, 16, passcodeBytes.length);
                        System.arraycopy(SharedConfig.passcodeSalt, 0, hashed, 16 + passcodeBytes.length, 16);
                        SharedConfig.passcodeHash = Utilities.bytesToHex(Utilities.computeSHA256(hashed, 0, hashed.length));
                        // Type 1 is chosen only when passwordType equals that one key; any other
                        // value, including null, gives 0.
                        SharedConfig.passcodeType = StringDecoder._se_v1("").intern().equals(passwordType) ? 1 : 0;
                        if (ApplicationLoader.applicationContext != null) {
                                ApplicationLoader.applicationContext
                                        .getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE)
                                        .edit()
                                        .putInt(StringDecoder._se_v1("").intern(), password.length() == 4 ? 4 : 6)
                                        .apply();
                        }
                        SharedConfig.passcodeRetryInMs = 0;
                        SharedConfig.badPasscodeTries = 0;
                        SharedConfig.appLocked = false;
                        SharedConfig.lastPauseTime = 0;
                        // The counters are reset so the new passcode starts with no failed tries
                        // and unlocked.
                        SharedConfig.allowScreenCapture = true;
                        // updateAutoLock ends with saveConfig, which is also what persists the new
                        // hash, salt and type set above.
                        updateAutoLock(keepForTime);
                        refreshFloatingLockButtons();
                        return true;
                } catch (Exception e) {
                        FileLog.e(e);
                        return false;
                }
        }

        /**
         * Hides with GONE, or re-evaluates visibility when showing. Showing goes through
         * updateFloatingLockButton, so the button may stay hidden when no passcode is set. A null
         * fragment, no fragment view, or no tagged ImageView makes it a no-op.
         */
        public static void setFloatingLockButtonVisible(BaseFragment fragment, boolean visible) {
                if (fragment == null) {
                        return;
                }
                View fragmentView = fragment.getFragmentView();
                View searchRoot = fragmentView == null ? null : fragmentView.getRootView();
                String tag = StringDecoder._se_v1("").intern();
                View existing = searchRoot == null ? null : searchRoot.findViewWithTag(tag);
                if (!(existing instanceof ImageView) && fragmentView != null) {
                        existing = fragmentView.findViewWithTag(tag);
                }
                if (!(existing instanceof ImageView)) {
                        return;
                }
                ImageView lockButton = (ImageView) existing;
                if (visible) {
                        updateFloatingLockButton(lockButton);
                } else {
                        lockButton.setVisibility(View.GONE);
                }
        }

        /**
         * Maps a keep-for-time key to SharedConfig.autoLockIn in seconds and saves the config. Any
         * unknown key, including null, selects 30 minutes (1800).
         */
        static void updateAutoLock(String keepForTime) {
                if (StringDecoder._se_v1("").intern().equals(keepForTime)) {
                        SharedConfig.autoLockIn = 0;
                } else if (StringDecoder._se_v1("").intern().equals(keepForTime)) {
                        SharedConfig.autoLockIn = 5 * 60;
                } else if (StringDecoder._se_v1("").intern().equals(keepForTime)) {
                        SharedConfig.autoLockIn = 30 * 60;
                } else if (StringDecoder._se_v1("").intern().equals(keepForTime)) {
                        SharedConfig.autoLockIn = 60 * 60;
                } else if (StringDecoder._se_v1("").intern().equals(keepForTime)) {
                        SharedConfig.autoLockIn = 3 * 60 * 60;
                } else if (StringDecoder._se_v1("").intern().equals(keepForTime)) {
                        SharedConfig.autoLockIn = 6 * 60 * 60;
                } else {
                        SharedConfig.autoLockIn = 30 * 60;
                }
                SharedConfig.saveConfig();
        }

        /**
         * The button is visible only while a passcode is set and no passcode entry is pending; a
         * null button is ignored.
         */
        public static void updateFloatingLockButton(ImageView lockButton) {
                if (lockButton == null) {
                        return;
                }
                lockButton.setVisibility(isEnabled() && !SharedConfig.isWaitingForPasscodeEnter ? View.VISIBLE : View.GONE);
                if (lockButton.getVisibility() == View.VISIBLE) {
                        lockButton.bringToFront();
                }
        }

        /**
         * Distinguishes a tap from a long-press drag. A quick release without movement performs a
         * click. Holding for the long-press timeout starts dragging, which follows raw screen
         * deltas from the down position and saves the new ratios on release.
         */
        private static final class FloatingLockDragTouchListener implements View.OnTouchListener {

                private final FrameLayout parent;

                private final ImageView lockButton;

                /**
                 * Movement threshold in pixels, scaled for the device.
                 */
                private final int touchSlop;

                /**
                 * A single Runnable instance is kept so removeCallbacks cancels exactly the one
                 * posted in ACTION_DOWN.
                 */
                private final Runnable startDragging;

                /**
                 * Margins captured at ACTION_DOWN; during a drag the position is always these plus
                 * the total finger delta.
                 */
                private int downLeft;

                private int downTop;

                /**
                 * Raw screen coordinates, so the deltas are not affected by the button moving
                 * under the finger.
                 */
                private float downRawX;

                private float downRawY;

                private boolean dragging;

                /**
                 * True between down and up or cancel; startDragging checks it so a timer firing
                 * late does not start a drag.
                 */
                private boolean touching;

                /**
                 * Once set, the gesture can no longer count as a tap.
                 */
                private boolean movedPastTouchSlop;

                private FloatingLockDragTouchListener(FrameLayout parent, ImageView lockButton) {
                        this.parent = parent;
                        this.lockButton = lockButton;
                        touchSlop = ViewConfiguration.get(parent.getContext()).getScaledTouchSlop();
                        startDragging = this::startDragging;
                }

                /**
                 * Starts a drag only while the finger is down, no drag is running and the button
                 * is still in this parent. It adds pressed state, haptic feedback and blocks the
                 * parent from intercepting.
                 */
                private void startDragging() {
                        if (!touching || dragging || lockButton.getParent() != parent) {
                                return;
                        }
                        dragging = true;
                        lockButton.setPressed(true);
                        lockButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        parent.requestDisallowInterceptTouchEvent(true);
                }

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getActionMasked()) {
                                case MotionEvent.ACTION_DOWN: {
                                        // Every flag is reset here, so state from an earlier
                                        // gesture never carries over.
                                        touching = true;
                                        dragging = false;
                                        movedPastTouchSlop = false;
                                        downRawX = event.getRawX();
                                        downRawY = event.getRawY();
                                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lockButton.getLayoutParams();
                                        downLeft = params.leftMargin;
                                        downTop = params.topMargin;
                                        // Asked at down time so a scrolling parent does not take
                                        // the gesture before the long press fires.
                                        parent.requestDisallowInterceptTouchEvent(true);
                                        lockButton.postDelayed(startDragging, ViewConfiguration.getLongPressTimeout());
                                        return true;
                                }
                                case MotionEvent.ACTION_MOVE: {
                                        float dx = event.getRawX() - downRawX;
                                        float dy = event.getRawY() - downRawY;
                                        // Moving past the slop only suppresses the tap; the
                                        // pending long-press timer keeps running and can still
                                        // start a drag.
                                        if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                                                movedPastTouchSlop = true;
                                        }
                                        // Starts the drag from elapsed event time as well, in case
                                        // the posted timer has not run yet.
                                        if (!dragging && event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                                                startDragging();
                                        }
                                        if (dragging) {
                                                // Example: downLeft 100 and dx 30.6 request left
                                                // margin round(130.6) = 131, then clamped into
                                                // bounds.
                                                moveFloatingLockButton(parent, lockButton, Math.round(downLeft + dx), Math.round(downTop + dy));
                                        }
                                        return true;
                                }
                                case MotionEvent.ACTION_UP: {
                                        // The timer is cancelled first so a release before the
                                        // timeout cannot start a drag afterwards.
                                        lockButton.removeCallbacks(startDragging);
                                        touching = false;
                                        lockButton.setPressed(false);
                                        parent.requestDisallowInterceptTouchEvent(false);
                                        if (dragging) {
                                                saveFloatingLockPosition(parent, lockButton);
                                                dragging = false;
                                        } else if (!movedPastTouchSlop) {
                                                // A tap is only reported when no drag happened and
                                                // the finger stayed within the slop.
                                                lockButton.performClick();
                                        }
                                        return true;
                                }
                                // A cancelled gesture neither clicks nor saves; a partly dragged
                                // button stays where it is, but that position is not persisted.
                                case MotionEvent.ACTION_CANCEL: {
                                        lockButton.removeCallbacks(startDragging);
                                        touching = false;
                                        dragging = false;
                                        lockButton.setPressed(false);
                                        parent.requestDisallowInterceptTouchEvent(false);
                                        return true;
                                }
                                // Other actions are consumed as well, so the button keeps
                                // receiving the whole gesture.
                                default:
                                        return true;
                        }
                }
        }

}

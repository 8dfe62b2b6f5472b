/*
 * Stores a selected game per account in one shared preferences file, with keys prefixed by the
 * account index and client user id, so two logins that use the same slot never share values. Once
 * the app has stayed in the background longer than an idle timeout (four hours by default, or a
 * stored per-account value), the selection is reset. registerLifecycle hooks a ForegroundDetector:
 * going to the background stamps the time, and coming back checks expiry, writes a reset value and
 * clears the stamp. getSelectedGame also checks expiry on each read. Writes are accepted only for
 * the currently selected, activated account whose user id matches.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import apkmanager.stringen.decode.StringDecoder;

import org.telegram.ui.Components.ForegroundDetector;

public final class GatYataiSelectionState {
    /**
     * 4 * 60 * 60 = 14400 seconds, which is four hours.
     */
    public static final long DEFAULT_IDLE_RESET_SECONDS = 4L * 60L * 60L;
    /**
     * Guards against adding a second listener; the field is not synchronized.
     */
    private static boolean lifecycleRegistered;

    private GatYataiSelectionState() {
    }

    static void becameBackground(long nowMs) {
        SharedPreferences preferences = preferences();
        SharedPreferences.Editor editor = preferences.edit();
        // Account slots 0 to 3, the same range that prefix and isCurrentUser accept.
        for (int account = 0; account < 4; account++) {
            String prefix = prefix(account);
            // Only accounts that already have an entry under this decoded key get a background
            // timestamp.
            if (prefix != null && preferences.contains(prefix + StringDecoder.decode("").intern())) {
                editor.putLong(prefix + StringDecoder.decode("").intern(), nowMs);
            }
        }
        // commit writes synchronously, so the stamp is on disk before this returns, unlike the
        // apply used in becameForeground.
        editor.commit();
    }

    static void becameForeground(long nowMs) {
        SharedPreferences preferences = preferences();
        SharedPreferences.Editor editor = preferences.edit();
        for (int account = 0; account < 4; account++) {
            String prefix = prefix(account);
            if (prefix == null) {
                continue;
            }
            String backgroundedAtKey = StringDecoder.decode("").intern();
            // Accounts with no background stamp are skipped, so a foreground event with no
            // matching background event changes nothing.
            if (!preferences.contains(prefix + backgroundedAtKey)) {
                continue;
            }
            if (expired(preferences, prefix, nowMs)) {
                editor.putString(prefix + StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            }
            // The stamp is removed whether or not it expired, so each background period is judged
            // only once here.
            editor.remove(prefix + backgroundedAtKey);
        }
        editor.apply();
    }

    private static boolean expired(SharedPreferences preferences, String prefix, long nowMs) {
        long backgroundedAtMs = preferences.getLong(prefix + StringDecoder.decode("").intern(), 0L);
        long idleSeconds = preferences.getLong(prefix + "", DEFAULT_IDLE_RESET_SECONDS);
        // A zero stamp, or a clock now earlier than the stamp, never counts as expired. For
        // example, a stamp of 1,000,000 ms with the default 14400 s expires once nowMs is at least
        // 15,400,000.
        return backgroundedAtMs > 0L
                && nowMs >= backgroundedAtMs
                && nowMs - backgroundedAtMs >= idleSeconds * 1000L;
    }

    public static String getSelectedGame(int account) {
        return getSelectedGame(account, System.currentTimeMillis());
    }

    /**
     * Inactive or out-of-range accounts always get the decoded default. An expired period writes
     * the default back, and a stored value that fails validGame is replaced by the default on
     * return.
     */
    static String getSelectedGame(int account, long nowMs) {
        String prefix = prefix(account);
        String defaultGame = StringDecoder.decode("").intern();
        if (prefix == null) {
            return defaultGame;
        }
        SharedPreferences preferences = preferences();
        if (expired(preferences, prefix, nowMs)) {
            preferences.edit().putString(prefix + "", defaultGame).apply();
            return defaultGame;
        }
        String selectedGame = preferences.getString(prefix + "", defaultGame);
        return validGame(selectedGame) ? selectedGame : defaultGame;
    }

    public static boolean isCurrentUser(int account, long clientUserId) {
        // True only for a slot from 0 to 3 that is the selected account, is activated, and whose
        // positive client user id matches.
        return account >= 0 && account < 4
                && account == UserConfig.selectedAccount
                && clientUserId > 0L
                && UserConfig.getInstance(account).isClientActivated()
                && UserConfig.getInstance(account).getClientUserId() == clientUserId;
    }

    private static SharedPreferences preferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences(StringDecoder.decode("").intern(), Context.MODE_PRIVATE);
    }

    private static String prefix(int account) {
        // Returns null for slots outside 0 to 3 and for accounts that are not activated or have no
        // positive user id; every caller checks for null or runs after isCurrentUser.
        if (account < 0 || account >= 4) {
            return null;
        }
        UserConfig userConfig = UserConfig.getInstance(account);
        if (!userConfig.isClientActivated() || userConfig.getClientUserId() <= 0L) {
            return null;
        }
        String separator = StringDecoder.decode("").intern();
        // For example, account 1 with user id 42 yields "1", separator, "42", separator.
        return account + separator + userConfig.getClientUserId() + separator;
    }

    public static void registerLifecycle(ForegroundDetector detector) {
        if (lifecycleRegistered) {
            return;
        }
        lifecycleRegistered = true;
        // The listener passes the current wall-clock time into the package-level methods.
        detector.addListener(new ForegroundDetector.Listener() {
            @Override
            public void onBecameForeground() {
                GatYataiSelectionState.becameForeground(System.currentTimeMillis());
            }

            @Override
            public void onBecameBackground() {
                GatYataiSelectionState.becameBackground(System.currentTimeMillis());
            }
        });
    }

    public static void selectGame(int account, long clientUserId, String game) {
        if (!isCurrentUser(account, clientUserId) || !validGame(game)) {
            return;
        }
        // prefix cannot be null here because isCurrentUser has already checked the slot range,
        // activation and user id.
        preferences().edit()
                .putString(prefix(account) + StringDecoder.decode("").intern(), game)
                .apply();
    }

    public static void updateIdleResetSeconds(int account, long clientUserId, long seconds) {
        if (!isCurrentUser(account, clientUserId)) {
            return;
        }
        // Zero, negative values and values above Integer.MAX_VALUE become 14400; for example,
        // 3,000,000,000 is stored as 14400. The cap keeps idleSeconds * 1000 in expired well
        // inside long range.
        long normalized = seconds <= 0L || seconds > Integer.MAX_VALUE ? DEFAULT_IDLE_RESET_SECONDS : seconds;
        preferences().edit()
                .putLong(prefix(account) + StringDecoder.decode("").intern(), normalized)
                .apply();
    }

    private static boolean validGame(String game) {
        // Only one of seven decoded names is accepted; null matches none, so it is rejected.
        return StringDecoder.decode("").intern().equals(game)
                || StringDecoder.decode("").intern().equals(game)
                || StringDecoder.decode("").intern().equals(game)
                || StringDecoder.decode("").intern().equals(game)
                || StringDecoder.decode("").intern().equals(game)
                || StringDecoder.decode("").intern().equals(game)
                || StringDecoder.decode("").intern().equals(game);
    }
}

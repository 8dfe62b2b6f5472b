/*
 * Holds app-wide settings, chiefly the passcode lock state, in static fields mirrored to the
 * "mainconfig" preferences. The static initializer loads them once. Callers then change the fields
 * and call saveConfig, which persists all of them together. checkPasscode verifies an entered code
 * against the stored salted hash and saves the updated failure count.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class SharedConfig {
    /**
     * Hex string of the salted SHA-256; checkPasscode treats an empty value as no passcode set.
     */
    public static String passcodeHash = "";
    public static byte[] passcodeSalt = new byte[0];
    public static int passcodeType;
    public static boolean appLocked;
    /**
     * 30 * 60 = 1800, the same value used when the stored key is absent.
     */
    public static int autoLockIn = 30 * 60;
    public static int lastPauseTime;
    public static int badPasscodeTries;
    public static long passcodeRetryInMs;
    public static boolean isWaitingForPasscodeEnter;
    public static boolean allowScreenCapture;
    public static int fontSize = 16;

    static {
        // Runs on first use of the class; if the application context is not set yet, the field
        // defaults above remain.
        loadConfig();
    }

    private static SharedPreferences preferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }

    private static void loadConfig() {
        if (ApplicationLoader.applicationContext == null) {
            return;
        }
        SharedPreferences preferences = preferences();
        passcodeHash = preferences.getString("passcodeHash", "");
        String salt = preferences.getString("passcodeSalt", "");
        // The salt is stored as Base64, and an empty string reads back as an empty salt.
        passcodeSalt = salt.length() > 0 ? Base64.decode(salt, Base64.DEFAULT) : new byte[0];
        passcodeType = preferences.getInt("passcodeType", 0);
        appLocked = preferences.getBoolean("appLocked", false);
        autoLockIn = preferences.getInt("autoLockIn", 30 * 60);
        lastPauseTime = preferences.getInt("lastPauseTime", 0);
        badPasscodeTries = preferences.getInt("badPasscodeTries", 0);
        passcodeRetryInMs = preferences.getLong("passcodeRetryInMs", 0);
        allowScreenCapture = preferences.getBoolean("allowScreenCapture", false);
        // The default font size is 18 on tablets and 16 otherwise.
        fontSize = preferences.getInt("fontSize", AndroidUtilities.isTablet() ? 18 : 16);
    }

    /**
     * Writes every field at once with an asynchronous apply; a null hash or an empty salt is
     * stored as an empty string.
     */
    public static void saveConfig() {
        if (ApplicationLoader.applicationContext == null) {
            return;
        }
        preferences().edit()
                .putString("passcodeHash", passcodeHash == null ? "" : passcodeHash)
                .putString("passcodeSalt", passcodeSalt != null && passcodeSalt.length > 0 ? Base64.encodeToString(passcodeSalt, Base64.DEFAULT) : "")
                .putInt("passcodeType", passcodeType)
                .putBoolean("appLocked", appLocked)
                .putInt("autoLockIn", autoLockIn)
                .putInt("lastPauseTime", lastPauseTime)
                .putInt("badPasscodeTries", badPasscodeTries)
                .putLong("passcodeRetryInMs", passcodeRetryInMs)
                .putBoolean("allowScreenCapture", allowScreenCapture)
                .putInt("fontSize", fontSize)
                .apply();
    }

    public static boolean checkPasscode(String passcode) {
        // With no stored hash or salt, or a null entry, returns false without counting a failed
        // try.
        if (passcodeHash == null || passcodeHash.length() == 0 || passcodeSalt == null || passcodeSalt.length == 0 || passcode == null) {
            return false;
        }
        byte[] passcodeBytes = passcode.getBytes(StandardCharsets.UTF_8);
        // The layout is salt, passcode bytes, salt: e.g. a 16-byte salt and "1234" give 36 bytes,
        // with the code at offset 16 and the second salt at offset 20.
        byte[] salted = new byte[passcodeSalt.length * 2 + passcodeBytes.length];
        System.arraycopy(passcodeSalt, 0, salted, 0, passcodeSalt.length);
        System.arraycopy(passcodeBytes, 0, salted, passcodeSalt.length, passcodeBytes.length);
        System.arraycopy(passcodeSalt, 0, salted, passcodeSalt.length + passcodeBytes.length, passcodeSalt.length);
        String hash = Utilities.bytesToHex(Utilities.computeSHA256(salted, 0, salted.length));
        // MessageDigest.isEqual compares the two hex strings without stopping at the first
        // differing byte.
        boolean result = MessageDigest.isEqual(hash.getBytes(StandardCharsets.US_ASCII), passcodeHash.getBytes(StandardCharsets.US_ASCII));
        // A match resets the counter and a miss adds one; the new value is saved right away.
        badPasscodeTries = result ? 0 : badPasscodeTries + 1;
        saveConfig();
        return result;
    }
}

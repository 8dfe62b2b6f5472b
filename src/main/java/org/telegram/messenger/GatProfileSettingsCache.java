/*
 * Keeps one profile snapshot per account (a nickname, a zodiac and a region string) in a
 * SharedPreferences file whose name is a decoded prefix followed by the account number. save
 * writes a ready flag together with the three strings, and load returns null until that flag has
 * been set, so "never saved" can be told apart from "saved as empty". Null inputs are stored as
 * empty strings.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import apkmanager.stringen.decode.StringDecoder;

public final class GatProfileSettingsCache {
    private static final String KEY_NICKNAME = "";
    private static final String KEY_REGION = "";
    private static final String KEY_READY = "";
    private static final String KEY_ZODIAC = "";

    private GatProfileSettingsCache() {
    }

    /**
     * Returns null when the ready flag is absent or false; otherwise each missing string falls
     * back to "".
     */
    public static Snapshot load(int account) {
        SharedPreferences preferences = preferences(account);
        if (!preferences.getBoolean(StringDecoder.decode("").intern(), false)) {
            return null;
        }
        return new Snapshot(
                preferences.getString(StringDecoder.decode("").intern(), ""),
                preferences.getString(StringDecoder.decode("").intern(), ""),
                preferences.getString(StringDecoder.decode("").intern(), "")
        );
    }

    /**
     * The flag and all three strings go into one editor, so they land together; apply commits to
     * memory at once and writes to disk in the background.
     */
    public static void save(int account, String nickname, String zodiac, String region) {
        preferences(account).edit()
                .putBoolean(StringDecoder.decode("").intern(), true)
                .putString(StringDecoder.decode("").intern(), value(nickname))
                .putString(StringDecoder.decode("").intern(), value(zodiac))
                .putString(StringDecoder.decode("").intern(), value(region))
                .apply();
    }

    private static SharedPreferences preferences(int account) {
        // The account number is appended to the file name, so account 0 and account 1 get separate
        // files.
        return ApplicationLoader.applicationContext.getSharedPreferences(StringDecoder.decode("").intern() + account, Context.MODE_PRIVATE);
    }

    /**
     * Turns null into "" so that load never returns null fields.
     */
    private static String value(String value) {
        return value == null ? "" : value;
    }

    /**
     * Immutable holder whose only instances are those built by load.
     */
    public static final class Snapshot {
        public final String nickname;
        public final String zodiac;
        public final String region;

        private Snapshot(String nickname, String zodiac, String region) {
            this.nickname = nickname;
            this.zodiac = zodiac;
            this.region = region;
        }
    }
}

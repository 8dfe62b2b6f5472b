/*
 * Keeps the signed-in user of each account and persists it as plain fields in a per-account
 * preferences file. getInstance creates one instance per account number, and its constructor loads
 * the saved user back. The accessors and setCurrentUser share the sync lock, and saveConfig
 * rewrites the whole file from the current user. Profile photo file locations are stored as Base64
 * of their TL serialization and read back the same way.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.SparseArray;

import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;

public class UserConfig {
    public static int selectedAccount;

    private static final SparseArray<UserConfig> instances = new SparseArray<>();

    private final int currentAccount;
    /**
     * Guards every read and write of currentUser made after construction.
     */
    private final Object sync = new Object();
    private TLRPC.User currentUser;

    public static UserConfig getInstance(int num) {
        synchronized (instances) {
            UserConfig instance = instances.get(num);
            if (instance == null) {
                instance = new UserConfig(num);
                instances.put(num, instance);
            }
            return instance;
        }
    }

    UserConfig(int account) {
        currentAccount = account;
        loadConfig();
    }

    private SharedPreferences getPreferences() {
        // Account 0 uses "userconfig" and other accounts append their number, e.g. account 2 uses
        // "userconfig2".
        return ApplicationLoader.applicationContext.getSharedPreferences(currentAccount == 0 ? "userconfig" : "userconfig" + currentAccount, Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 while no user is set.
     */
    public long getClientUserId() {
        synchronized (sync) {
            return currentUser != null ? currentUser.id : 0;
        }
    }

    public TLRPC.User getCurrentUser() {
        synchronized (sync) {
            return currentUser;
        }
    }

    public void setCurrentUser(TLRPC.User user) {
        synchronized (sync) {
            currentUser = user;
        }
    }

    /**
     * Activated means only that a user object is present.
     */
    public boolean isClientActivated() {
        synchronized (sync) {
            return currentUser != null;
        }
    }

    /**
     * withFile true writes synchronously with commit; false writes asynchronously with apply.
     */
    public void saveConfig(boolean withFile) {
        if (ApplicationLoader.applicationContext == null) {
            return;
        }
        // Starts from clear(), so the file ends up holding only the current user; with no user,
        // the file is emptied.
        SharedPreferences.Editor editor = getPreferences().edit().clear();
        synchronized (sync) {
            TLRPC.User user = currentUser;
            if (user != null) {
                editor.putLong("id", user.id)
                        .putLong("access_hash", user.access_hash)
                        .putInt("flags", user.flags)
                        .putString("first_name", user.first_name)
                        .putString("last_name", user.last_name)
                        .putString("username", user.username)
                        .putString("phone", user.phone);
                // Photo keys are written only for a non-empty photo, and loadConfig rebuilds a
                // photo only when photo_id exists.
                if (user.photo != null && !(user.photo instanceof TLRPC.TL_userProfilePhotoEmpty)) {
                    editor.putLong("photo_id", user.photo.photo_id)
                            .putInt("photo_dc_id", user.photo.dc_id)
                            .putString("photo_small", serialize(user.photo.photo_small))
                            .putString("photo_big", serialize(user.photo.photo_big));
                }
            }
        }
        if (withFile) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /**
     * Forgets the user in memory, then synchronously empties the file.
     */
    public void clearConfig() {
        synchronized (sync) {
            currentUser = null;
        }
        if (ApplicationLoader.applicationContext != null) {
            getPreferences().edit().clear().commit();
        }
    }

    private void loadConfig() {
        if (ApplicationLoader.applicationContext == null) {
            return;
        }
        SharedPreferences preferences = getPreferences();
        // A file without "id" means no saved user, so currentUser stays null.
        if (!preferences.contains("id")) {
            return;
        }
        TLRPC.User user = new TLRPC.TL_user();
        user.id = preferences.getLong("id", 0);
        // self is not stored, so it is set to true on every load.
        user.self = true;
        user.access_hash = preferences.getLong("access_hash", 0);
        user.flags = preferences.getInt("flags", 0);
        user.first_name = preferences.getString("first_name", null);
        user.last_name = preferences.getString("last_name", null);
        user.username = preferences.getString("username", null);
        user.phone = preferences.getString("phone", null);
        if (preferences.contains("photo_id")) {
            user.photo = new TLRPC.TL_userProfilePhoto();
            user.photo.photo_id = preferences.getLong("photo_id", 0);
            user.photo.dc_id = preferences.getInt("photo_dc_id", 0);
            user.photo.photo_small = deserialize(preferences.getString("photo_small", null));
            user.photo.photo_big = deserialize(preferences.getString("photo_big", null));
        }
        currentUser = user;
    }

    /**
     * Writes the location's TL form into a buffer and encodes it as Base64 without line breaks; a
     * null location gives null.
     */
    private static String serialize(TLRPC.FileLocation location) {
        if (location == null) {
            return null;
        }
        SerializedData data = new SerializedData();
        location.serializeToStream(data);
        String result = Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP);
        data.cleanup();
        return result;
    }

    private static TLRPC.FileLocation deserialize(String value) {
        if (value == null) {
            return null;
        }
        SerializedData data = new SerializedData(Base64.decode(value, Base64.NO_WRAP));
        // The first 32-bit value read is the constructor id, which TLdeserialize uses to pick the
        // concrete FileLocation class.
        TLRPC.FileLocation location = TLRPC.FileLocation.TLdeserialize(data, data.readInt32(false), false);
        data.cleanup();
        return location;
    }
}

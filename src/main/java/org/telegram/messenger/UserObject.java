/*
 * Null-tolerant helpers that read a TLRPC.User and derive a deleted or self check, a display name,
 * photo presence and a color index from its fields.
 */
package org.telegram.messenger;

import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

public class UserObject {

    public static boolean isDeleted(TLRPC.User user) {
        return user == null || user instanceof TLRPC.TL_userEmpty || user.deleted;
    }

    public static boolean isUserSelf(TLRPC.User user) {
        return user != null && user.self;
    }

    /**
     * A null, empty-class or deleted user gives ""; when the formatted first and last name comes
     * out empty and a phone is present, the name becomes "+" followed by the phone field.
     */
    public static String getUserName(TLRPC.User user) {
        if (isDeleted(user)) {
            return "";
        }
        String name = ContactsController.formatName(user.first_name, user.last_name);
        if (name.length() == 0 && !TextUtils.isEmpty(user.phone)) {
            return "+" + user.phone;
        }
        return name;
    }

    public static boolean hasPhoto(TLRPC.User user) {
        return user != null && user.photo != null && !(user.photo instanceof TLRPC.TL_userProfilePhotoEmpty);
    }

    /**
     * An explicit PeerColor wins; otherwise the id is folded by absolute value modulo 7, so ids 10
     * and -10 both give 3, and a null user gives 0.
     */
    public static int getColorId(TLRPC.User user) {
        if (user == null) {
            return 0;
        }
        if (user.color != null) {
            return user.color.color;
        }
        return (int) (Math.abs(user.id) % 7);
    }
}

/*
 * Builds avatar views from the account's cached user records and refreshes those records from the
 * server. createUserAvatar wraps an AvatarDrawable in a BackupImageView, or returns null when
 * there is no photo and no generated drawable is wanted; with no cached user it makes a bare local
 * one from the display name. reloadUserIfKnown asks the server again for a cached user, writes the
 * answer back into MessagesController on the UI thread, then posts an avatar interface update so
 * open screens redraw. hasUser checks the same cache.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;

import java.util.ArrayList;

/**
 * Builds user avatar views: the profile photo if there is one, else (when asked for) a generated
 * drawable from the name.
 */
final class GatUserAvatarHelper {
    private GatUserAvatarHelper() {
    }

    static View createUserAvatar(Context context, int account, long userId, String displayName, int round, int textSize,
                                 boolean generated) {
        // A null result is part of the contract: callers get no view for a missing context or a
        // non-positive id, and also (below) for a photo-less user when generated is false.
        if (context == null || userId <= 0) return null;
        TLRPC.User user = MessagesController.getInstance(account).getUser(userId);
        if (!UserObject.hasPhoto(user)) {
            if (!generated) return null;
            // The made-up user exists only for this view and is never put into the cache; it just
            // gives the drawable a name to draw from, trimmed and empty when displayName is null.
            if (user == null) {
                user = new TLRPC.TL_user();
                user.id = userId;
                user.first_name = displayName == null ? "" : displayName.trim();
            }
        }
        AvatarDrawable drawable = new AvatarDrawable();
        // The drawable is fully set up before setForUserOrChat receives it, since the image view
        // shows it while no photo is loaded.
        drawable.setTextSize(textSize);
        drawable.setInfo(account, user);
        BackupImageView imageView = new BackupImageView(context);
        imageView.getImageReceiver().setCurrentAccount(account);
        imageView.setRoundRadius(round);
        imageView.setForUserOrChat(user, drawable);
        return imageView;
    }

    static boolean hasUser(int account, long userId) {
        return userId > 0 && MessagesController.getInstance(account).getUser(userId) != null;
    }

    // Asks the server for a known user again; a new photo then reaches the screens as an avatar update.
    static void reloadUserIfKnown(int account, long userId) {
        // Only cached users can be re-requested, because the request needs the stored access_hash.
        TLRPC.User user = userId > 0 ? MessagesController.getInstance(account).getUser(userId) : null;
        if (user == null) return;
        TLRPC.TL_inputUser inputUser = new TLRPC.TL_inputUser();
        inputUser.user_id = user.id;
        inputUser.access_hash = user.access_hash;
        TLRPC.TL_users_getUsers request = new TLRPC.TL_users_getUsers();
        request.id.add(inputUser);
        ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> {
            // Errors and anything but a Vector are dropped without retry, as is a vector holding
            // no User objects.
            if (!(response instanceof Vector)) return;
            ArrayList<TLRPC.User> users = new ArrayList<>();
            for (Object object : ((Vector) response).objects) {
                if (object instanceof TLRPC.User) users.add((TLRPC.User) object);
            }
            if (users.isEmpty()) return;
            AndroidUtilities.runOnUIThread(() -> {
                // The cache is written before the notification is posted, so listeners reacting to
                // UPDATE_MASK_AVATAR read the new photo.
                MessagesController.getInstance(account).putUsers(users, false);
                NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.updateInterfaces,
                        MessagesController.UPDATE_MASK_AVATAR);
            });
        });
    }
}

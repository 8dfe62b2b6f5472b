/*
 * Describes where one image can be found: a bare file location, a photo size paired with its photo
 * or document, or a whole document. The static factories set only the fields their case needs and
 * return null when input is missing, so callers can pass the result straight on. getKey turns the
 * populated fields into a cache key, and getFile into a file on disk. Both give a bare location
 * priority and then look at the photo size before the document.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;

public class ImageLocation {

    public static final int TYPE_SMALL = 1;

    /**
     * Set only by getForLocal; when non-null it wins over every other field in both getKey and
     * getFile.
     */
    public TLRPC.FileLocation location;
    /**
     * Set together with either photo or document by the two-argument factories; which partner is
     * set decides the id used in getKey when the size has no location of its own.
     */
    public TLRPC.PhotoSize photoSize;
    public TLRPC.Document document;
    public TLRPC.Photo photo;

    /**
     * Users and chats both resolve to their small profile photo. A user or chat without a photo,
     * or any other object type, leaves location null, so getForLocal returns null.
     */
    public static ImageLocation getForUserOrChat(TLObject object, int type) {
        TLRPC.FileLocation location = null;
        if (object instanceof TLRPC.User) {
            TLRPC.UserProfilePhoto photo = ((TLRPC.User) object).photo;
            if (photo != null) {
                location = photo.photo_small;
            }
        } else if (object instanceof TLRPC.Chat && ((TLRPC.Chat) object).photo != null) {
            location = ((TLRPC.Chat) object).photo.photo_small;
        }
        return getForLocal(location);
    }

    public static ImageLocation getForChat(TLRPC.Chat chat, int type) {
        return getForUserOrChat(chat, type);
    }

    public static ImageLocation getForLocal(TLRPC.FileLocation location) {
        // A location of the unavailable variant is treated like having no photo, so callers get
        // null rather than a location that cannot be fetched.
        if (location == null || location instanceof TLRPC.TL_fileLocationUnavailable) {
            return null;
        }
        ImageLocation imageLocation = new ImageLocation();
        imageLocation.location = location;
        return imageLocation;
    }

    public static ImageLocation getForPhoto(TLRPC.PhotoSize photoSize, TLRPC.Photo photo) {
        if (photoSize == null || photo == null) {
            return null;
        }
        ImageLocation imageLocation = new ImageLocation();
        imageLocation.photoSize = photoSize;
        imageLocation.photo = photo;
        return imageLocation;
    }

    public static ImageLocation getForDocument(TLRPC.PhotoSize photoSize, TLRPC.Document document) {
        if (photoSize == null || document == null) {
            return null;
        }
        ImageLocation imageLocation = new ImageLocation();
        imageLocation.photoSize = photoSize;
        imageLocation.document = document;
        return imageLocation;
    }

    public static ImageLocation getForDocument(TLRPC.Document document) {
        if (document == null) {
            return null;
        }
        ImageLocation imageLocation = new ImageLocation();
        imageLocation.document = document;
        return imageLocation;
    }

    /**
     * A file location gives volume_local, e.g. volume 5 and local id 42 give 5_42, so a photo size
     * carrying its own location shares the key of a bare location for that file. Otherwise the key
     * is the owning document or photo id plus the size type, e.g. document 7 with size type s
     * gives 7_s, and a whole document gives d7.
     */
    public String getKey() {
        if (location != null) {
            return location.volume_id + "_" + location.local_id;
        }
        if (photoSize != null && photoSize.location != null) {
            return photoSize.location.volume_id + "_" + photoSize.location.local_id;
        }
        if (photoSize != null) {
            return (document != null ? document.id : photo.id) + "_" + photoSize.type;
        }
        return "d" + document.id;
    }

    public File getFile(int account) {
        FileLoader loader = FileLoader.getInstance(account);
        // Passes the bare location if set. Otherwise it passes the photo size when that size has a
        // location or there is no document, and the whole document in any other case.
        TLObject attach = location != null ? location : photoSize != null && (photoSize.location != null || document == null) ? photoSize : document;
        // Both loader path variants are probed, flag true first. The flag-false path is returned
        // only when the first is missing and it exists; otherwise the first path is returned even
        // if absent.
        File file = loader.getPathToAttach(attach, true);
        if (!file.exists()) {
            File media = loader.getPathToAttach(attach, false);
            if (media.exists()) {
                return media;
            }
        }
        return file;
    }
}

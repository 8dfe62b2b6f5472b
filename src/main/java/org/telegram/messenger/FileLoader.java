/*
 * Computes local paths for message media, picks photo sizes and uploads files for one account. The
 * path helpers derive a directory from the media type and a file name from the document id or the
 * photo location, and they prefer the media directory over the cache. An upload reads fixed-size
 * parts on the account's own queue and sends each one only after the previous part was accepted.
 * It ends with a fileUploaded or fileUploadFailed notification. The shared cancelledUploads set is
 * how cancelFileUpload stops a running chain.
 */
package org.telegram.messenger;

import android.webkit.MimeTypeMap;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileLoader {

    /**
     * Apart from the cache, each type becomes the directory name "media" plus its number under the
     * files directory.
     */
    public static final int MEDIA_DIR_IMAGE = 0;
    public static final int MEDIA_DIR_AUDIO = 1;
    public static final int MEDIA_DIR_VIDEO = 2;
    public static final int MEDIA_DIR_DOCUMENT = 3;
    public static final int MEDIA_DIR_CACHE = 4;

    /**
     * 128 KiB per part. A 300000-byte file gives (300000 + 131071) / 131072 = 3 parts: two of
     * 131072 bytes and a last one of 37856.
     */
    private static final int UPLOAD_PART_SIZE = 128 * 1024;
    private static final ConcurrentHashMap<Integer, FileLoader> instances = new ConcurrentHashMap<>();

    private final int currentAccount;
    private final DispatchQueue fileLoaderQueue;
    private final Set<String> cancelledUploads = Collections.synchronizedSet(new HashSet<>());

    public static FileLoader getInstance(int num) {
        // computeIfAbsent creates at most one loader per account, and with it one upload thread.
        return instances.computeIfAbsent(num, FileLoader::new);
    }

    private FileLoader(int account) {
        currentAccount = account;
        fileLoaderQueue = new DispatchQueue("fileUploadQueue" + account);
    }

    public static File getDirectory(int type) {
        File dir = type == MEDIA_DIR_CACHE ? ApplicationLoader.applicationContext.getCacheDir()
                : new File(ApplicationLoader.getFilesDirFixed(), "media" + type);
        dir.mkdirs();
        return dir;
    }

    public static TLRPC.PhotoSize getClosestPhotoSizeWithSize(ArrayList<TLRPC.PhotoSize> sizes, int side) {
        return getClosestPhotoSizeWithSize(sizes, side, false, null, false);
    }

    /**
     * Returns the smallest size whose chosen side is at least side, or the largest size when none
     * reaches it. With sides 320, 800 and 1280, a request for 1000 gives 1280, and a request for
     * 2000 also gives 1280. Strict comparisons keep the first of equal sizes. Null entries, the
     * toIgnore instance and, if asked, sizes without a location are skipped.
     */
    public static TLRPC.PhotoSize getClosestPhotoSizeWithSize(ArrayList<TLRPC.PhotoSize> sizes, int side, boolean byMinSide, TLRPC.PhotoSize toIgnore, boolean ignoreStripped) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        TLRPC.PhotoSize bigger = null;
        TLRPC.PhotoSize largest = null;
        for (TLRPC.PhotoSize size : sizes) {
            if (size == null || size == toIgnore || ignoreStripped && size.location == null) {
                continue;
            }
            int current = side(size, byMinSide);
            if (current >= side && (bigger == null || current < side(bigger, byMinSide))) {
                bigger = size;
            }
            if (largest == null || current > side(largest, byMinSide)) {
                largest = size;
            }
        }
        return bigger != null ? bigger : largest;
    }

    private static int side(TLRPC.PhotoSize size, boolean byMinSide) {
        // byMinSide compares the shorter edge, otherwise the longer one; 800x600 gives 600 or 800.
        return byMinSide ? Math.min(size.w, size.h) : Math.max(size.w, size.h);
    }

    public static String getDocumentFileName(TLRPC.Document document) {
        if (document == null) {
            return "";
        }
        // Only the first filename attribute counts, and the attribute list must not be null.
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeFilename) {
                String name = ((TLRPC.TL_documentAttributeFilename) attribute).file_name;
                // Characters that file systems reject become underscores before trimming, so
                // a/b:c.txt becomes a_b_c.txt.
                return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\n\\r]", "_").trim();
            }
        }
        return "";
    }

    private static String getDocumentExtension(TLRPC.Document document) {
        String name = getDocumentFileName(document);
        int dot = name.lastIndexOf('.');
        // Takes the extension with its dot only when a character follows the dot. Otherwise it
        // asks MimeTypeMap, for example image/png gives .png, and an unknown type gives an empty
        // extension.
        if (dot >= 0 && dot < name.length() - 1) {
            return name.substring(dot);
        }
        String ext = document.mime_type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(document.mime_type);
        return ext == null ? "" : "." + ext;
    }

    public File getPathToMessage(TLRPC.Message message) {
        if (message == null || message.media == null) {
            return new File("");
        }
        TLObject attach = null;
        if (message.media.photo != null) {
            // Photos use the size closest to the longer screen side, so the chosen file follows
            // the current displaySize.
            attach = getClosestPhotoSizeWithSize(message.media.photo.sizes, Math.max(AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y));
        } else if (message.media.document != null) {
            attach = message.media.document;
        }
        if (attach == null) {
            return new File("");
        }
        File file = getPathToAttach(attach, false);
        // Falls back to the cache copy only when that one exists; otherwise the media path is
        // returned even if nothing is there yet.
        if (!file.exists()) {
            File cached = getPathToAttach(attach, true);
            if (cached.exists()) {
                return cached;
            }
        }
        return file;
    }

    /**
     * Documents are named by id plus extension. A PhotoSize or FileLocation is named
     * volume_id_local_id.jpg in the image directory. Any other TLObject must be a FileLocation,
     * since it is cast to one. saveAsCache puts the same name in the cache directory.
     */
    public File getPathToAttach(TLObject attach, boolean saveAsCache) {
        String name;
        int type;
        if (attach instanceof TLRPC.Document) {
            TLRPC.Document document = (TLRPC.Document) attach;
            name = document.id + getDocumentExtension(document);
            String mime = document.mime_type == null ? "" : document.mime_type;
            // The MIME prefix picks the directory: video/mp4 goes to media2, and an unknown or
            // missing type goes to the document directory.
            type = mime.startsWith("audio/") ? MEDIA_DIR_AUDIO : mime.startsWith("video/") ? MEDIA_DIR_VIDEO
                    : mime.startsWith("image/") ? MEDIA_DIR_IMAGE : MEDIA_DIR_DOCUMENT;
        } else {
            TLRPC.FileLocation location = attach instanceof TLRPC.PhotoSize ? ((TLRPC.PhotoSize) attach).location : (TLRPC.FileLocation) attach;
            if (location == null) {
                return new File("");
            }
            name = location.volume_id + "_" + location.local_id + ".jpg";
            type = MEDIA_DIR_IMAGE;
        }
        return new File(getDirectory(saveAsCache ? MEDIA_DIR_CACHE : type), name);
    }

    public void uploadFile(String location, boolean encrypted, boolean small, int type) {
        // A cancel mark left from an earlier cancel is cleared first, so it cannot stop this new
        // upload.
        cancelledUploads.remove(location);
        fileLoaderQueue.postRunnable(() -> {
            File file = new File(location);
            long size = file.length();
            // A missing path, a directory or an empty file reports failure straight away, so
            // uploadPart never builds an InputFile with zero parts.
            if (!file.isFile() || size <= 0) {
                uploadFailed(location);
                return;
            }
            // One random id ties together all parts of this upload.
            long fileId = Utilities.random.nextLong();
            int parts = (int) ((size + UPLOAD_PART_SIZE - 1) / UPLOAD_PART_SIZE);
            uploadPart(location, fileId, 0, parts);
        });
    }

    private void uploadPart(String location, long fileId, int part, int parts) {
        // Cancellation is checked before each part, and removing the mark consumes it, so one
        // cancel stops one chain.
        if (cancelledUploads.remove(location)) {
            return;
        }
        // After the last part has been accepted, listeners get the location and an InputFile with
        // the part count.
        if (part == parts) {
            TLRPC.InputFile inputFile = new TLRPC.InputFile();
            inputFile.id = fileId;
            inputFile.parts = parts;
            inputFile.name = new File(location).getName();
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.fileUploaded, location, inputFile);
            return;
        }
        TLRPC.TL_upload_saveFilePart req = new TLRPC.TL_upload_saveFilePart();
        req.file_id = fileId;
        req.file_part = part;
        // The file is reopened for each part. A read error, such as a file shrunk since its size
        // was taken, ends the upload with a failure.
        try (RandomAccessFile input = new RandomAccessFile(location, "r")) {
            input.seek((long) part * UPLOAD_PART_SIZE);
            // The last part is shorter: for 300000 bytes, part 2 holds 300000 - 262144 = 37856
            // bytes.
            req.bytes = new byte[(int) Math.min(UPLOAD_PART_SIZE, input.length() - (long) part * UPLOAD_PART_SIZE)];
            input.readFully(req.bytes);
        } catch (Exception e) {
            FileLog.e(e);
            uploadFailed(location);
            return;
        }
        // The reply is handled back on the upload queue, so the next part is read there. The chain
        // grows through queued tasks, not through stack depth.
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> fileLoaderQueue.postRunnable(() -> {
            if (response instanceof TLRPC.TL_boolTrue) {
                uploadPart(location, fileId, part + 1, parts);
            } else if (!cancelledUploads.remove(location)) {
                uploadFailed(location);
            }
        }));
    }

    private void uploadFailed(String location) {
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.fileUploadFailed, location, false);
    }

    public void cancelFileUpload(String location, boolean encrypted) {
        // Only marks the location: a part already sent is not aborted, and the chain stops at its
        // next check.
        if (location != null) {
            cancelledUploads.add(location);
        }
    }
}

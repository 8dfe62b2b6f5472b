/*
 * Builds and sends text, forwarded and media messages for one account over the Telegram API. Text
 * and forwards go straight to performSendRequest, which feeds update responses back into
 * MessagesController. The static prepare methods run on a background queue and turn a path or
 * content Uri into a local file plus a photo or document description. They then hop to the UI
 * thread to call sendMessage, which routes media to sendMedia. sendMedia queues each request under
 * its file path in waitingForUpload and starts one upload per path. The upload events handled in
 * didReceivedNotification drain that queue and, on success, send one media request per waiting
 * entry.
 */
package org.telegram.messenger;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class SendMessagesHelper implements NotificationCenter.NotificationCenterDelegate {
    private static final SparseArray<SendMessagesHelper> instances = new SparseArray<>();

    private final int currentAccount;
    /**
     * Requests waiting for an upload, keyed by local file path; every access goes through this
     * map's own monitor, since sendMedia and the upload event handler both change it.
     */
    private final HashMap<String, ArrayList<SendMessageParams>> waitingForUpload = new HashMap<>();

    public static class SendingMediaInfo {
        public String path;
        public boolean highQuality;
        public HashMap<String, String> params;
    }

    /**
     * Mutable description of one outgoing message: message is set for text, while media uses photo
     * or document plus path, with the caption kept in caption.
     */
    public static class SendMessageParams {
        public String message;
        public String caption;
        public String path;
        public long peer;
        public TLRPC.TL_photo photo;
        public TLRPC.TL_document document;
        public MessageObject replyToMsg;
        public boolean searchLinks;
        public boolean notify;
        public int scheduleDate;
        public HashMap<String, String> params;

        /**
         * Shortcut for a plain text message: links are searched, notify is on and scheduleDate is
         * 0.
         */
        public static SendMessageParams of(String message, long peer) {
            return of(message, peer, null, null, null, true, null, null, null, true, 0, 0, null, false);
        }

        public static SendMessageParams of(String message, long peer, MessageObject replyToMsg, MessageObject replyToTopMsg, TLRPC.WebPage webPage, boolean searchLinks, ArrayList<TLRPC.MessageEntity> entities, Object replyMarkup, HashMap<String, String> params, boolean notify, int scheduleDate, int scheduleRepeatPeriod, Object sendAnimationData, boolean updateStickersOrder) {
            SendMessageParams result = new SendMessageParams();
            result.message = message;
            result.peer = peer;
            result.replyToMsg = replyToMsg;
            result.searchLinks = searchLinks;
            result.params = params;
            result.notify = notify;
            result.scheduleDate = scheduleDate;
            return result;
        }

        public static SendMessageParams of(TLRPC.TL_photo photo, String path, long peer, MessageObject replyToMsg, MessageObject replyToTopMsg, String caption, ArrayList<TLRPC.MessageEntity> entities, Object replyMarkup, HashMap<String, String> params, boolean notify, int scheduleDate, int scheduleRepeatPeriod, int ttl, Object parentObject, boolean updateStickersOrder) {
            // Starts from the text builder with searchLinks false, then clears message and moves
            // the text into caption, so sendMessage routes it to sendMedia rather than sending the
            // caption as text.
            SendMessageParams result = of(caption, peer, replyToMsg, replyToTopMsg, null, false, entities, replyMarkup, params, notify, scheduleDate, scheduleRepeatPeriod, null, updateStickersOrder);
            result.message = null;
            result.caption = caption;
            result.photo = photo;
            result.path = path;
            return result;
        }

        public static SendMessageParams of(TLRPC.TL_document document, VideoEditedInfo videoEditedInfo, String path, long peer, MessageObject replyToMsg, MessageObject replyToTopMsg, String caption, ArrayList<TLRPC.MessageEntity> entities, Object replyMarkup, HashMap<String, String> params, boolean notify, int scheduleDate, int scheduleRepeatPeriod, int ttl, Object parentObject, Object sendAnimationData, boolean updateStickersOrder) {
            SendMessageParams result = of(caption, peer, replyToMsg, replyToTopMsg, null, false, entities, replyMarkup, params, notify, scheduleDate, scheduleRepeatPeriod, sendAnimationData, updateStickersOrder);
            result.message = null;
            result.caption = caption;
            // Same shape as the photo form; a document whose path is null is later sent by
            // reference instead of being uploaded.
            result.document = document;
            result.path = path;
            return result;
        }
    }

    public static SendMessagesHelper getInstance(int num) {
        synchronized (instances) {
            SendMessagesHelper instance = instances.get(num);
            if (instance == null) {
                instance = new SendMessagesHelper(num);
                instances.put(num, instance);
            }
            return instance;
        }
    }

    /**
     * Registers for upload success and failure events as soon as the account's helper is created,
     * so uploads started by sendMedia are always observed.
     */
    private SendMessagesHelper(int account) {
        currentAccount = account;
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.fileUploaded);
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.fileUploadFailed);
    }

    /**
     * Returns 1 when the message carries media and the chat does not allow sending media, and 0
     * otherwise.
     */
    public static int canSendMessageToChat(TLRPC.Chat chat, MessageObject message) {
        return !message.isMediaEmpty() && !ChatObject.canSendMedia(chat) ? 1 : 0;
    }

    public TLRPC.InputReplyTo createReplyInput(int replyToMessageId) {
        TLRPC.TL_inputReplyToMessage reply = new TLRPC.TL_inputReplyToMessage();
        reply.reply_to_msg_id = replyToMessageId;
        return reply;
    }

    /**
     * Any photo or document takes the media path; a text message that is null or empty is dropped
     * without a request.
     */
    public void sendMessage(SendMessageParams params) {
        if (params.photo != null || params.document != null) {
            sendMedia(params);
            return;
        }
        if (TextUtils.isEmpty(params.message)) {
            return;
        }
        TLRPC.TL_messages_sendMessage req = new TLRPC.TL_messages_sendMessage();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(params.peer);
        req.message = params.message;
        // searchLinks false sets no_webpage, and notify false sets silent.
        req.no_webpage = !params.searchLinks;
        req.silent = !params.notify;
        req.schedule_date = params.scheduleDate;
        // Each request gets a fresh random_id, so repeated sends of the same text are distinct
        // requests.
        req.random_id = Utilities.random.nextLong();
        if (params.replyToMsg != null) {
            req.reply_to = createReplyInput(params.replyToMsg.getId());
        }
        performSendRequest(req);
    }

    /**
     * Sends every message in one forward request; the source peer is taken from the first message
     * only.
     */
    public void sendMessage(ArrayList<MessageObject> messages, long peer, boolean forwardFromMyName, boolean hideCaption, boolean notify, int scheduleDate) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        MessagesController controller = MessagesController.getInstance(currentAccount);
        TLRPC.TL_messages_forwardMessages req = new TLRPC.TL_messages_forwardMessages();
        req.from_peer = controller.getInputPeer(messages.get(0).getDialogId());
        req.to_peer = controller.getInputPeer(peer);
        req.drop_author = forwardFromMyName;
        req.silent = !notify;
        req.schedule_date = scheduleDate;
        for (MessageObject message : messages) {
            // Ids and random ids are added in pairs, keeping both lists the same length and order.
            req.id.add(message.getId());
            req.random_id.add(Utilities.random.nextLong());
        }
        performSendRequest(req);
    }

    private void performSendRequest(TLObject req) {
        // Updates responses are applied through processUpdates, errors are only logged, and any
        // other response is ignored.
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                MessagesController.getInstance(currentAccount).processUpdates((TLRPC.Updates) response, false);
            } else if (error != null) {
                FileLog.d("send failed: " + error.code + " " + error.text);
            }
        }, ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void sendMedia(SendMessageParams params) {
        // A document without a local path is sent by its existing id and access hash, with no
        // upload.
        if (params.document != null && params.path == null) {
            TLRPC.TL_inputDocument inputDocument = new TLRPC.TL_inputDocument();
            inputDocument.id = params.document.id;
            inputDocument.access_hash = params.document.access_hash;
            TLRPC.TL_inputMediaDocument media = new TLRPC.TL_inputMediaDocument();
            media.id = inputDocument;
            sendMediaRequest(params, media);
            return;
        }
        String path = params.path;
        if (params.photo != null) {
            // For photos, the upload source is the local file of the size closest to 2560, which
            // replaces params.path; if no size is found, nothing is sent.
            TLRPC.PhotoSize size = FileLoader.getClosestPhotoSizeWithSize(params.photo.sizes, 2560);
            path = size == null ? null : FileLoader.getInstance(currentAccount).getPathToAttach(size, true).getAbsolutePath();
        }
        if (path == null) {
            return;
        }
        boolean start;
        // Only the first request for a path starts an upload; later requests for the same path
        // join its list, e.g. one file sent to two chats before the upload ends is uploaded once
        // and sent twice.
        synchronized (waitingForUpload) {
            ArrayList<SendMessageParams> waiting = waitingForUpload.get(path);
            start = waiting == null;
            if (start) {
                waiting = new ArrayList<>();
                waitingForUpload.put(path, waiting);
            }
            waiting.add(params);
        }
        if (start) {
            // Photos are uploaded with the photo file type, everything else with the generic file
            // type.
            FileLoader.getInstance(currentAccount).uploadFile(path, false, false, params.photo != null ? ConnectionsManager.FileTypePhoto : ConnectionsManager.FileTypeFile);
        }
    }

    private void sendMediaRequest(SendMessageParams params, TLRPC.InputMedia media) {
        TLRPC.TL_messages_sendMedia req = new TLRPC.TL_messages_sendMedia();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(params.peer);
        req.media = media;
        // A missing caption is sent as an empty string.
        req.message = params.caption != null ? params.caption : "";
        req.silent = !params.notify;
        req.schedule_date = params.scheduleDate;
        req.random_id = Utilities.random.nextLong();
        if (params.replyToMsg != null) {
            req.reply_to = createReplyInput(params.replyToMsg.getId());
        }
        performSendRequest(req);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Both registered events are read with the local path in args[0].
        String path = (String) args[0];
        ArrayList<SendMessageParams> waiting;
        synchronized (waitingForUpload) {
            // The path's list is removed on success and on failure alike, so a failed upload drops
            // its waiting requests, and a later send of that path starts a new upload.
            waiting = waitingForUpload.remove(path);
        }
        if (waiting == null || id != NotificationCenter.fileUploaded) {
            return;
        }
        // One uploaded file is reused for every request that waited on the path.
        TLRPC.InputFile file = (TLRPC.InputFile) args[1];
        for (SendMessageParams params : waiting) {
            if (params.photo != null) {
                TLRPC.TL_inputMediaUploadedPhoto media = new TLRPC.TL_inputMediaUploadedPhoto();
                media.file = file;
                sendMediaRequest(params, media);
            } else {
                TLRPC.TL_inputMediaUploadedDocument media = new TLRPC.TL_inputMediaUploadedDocument();
                media.file = file;
                // Documents keep the mime type and attributes that prepareDocument set, such as
                // the file name.
                media.mime_type = params.document.mime_type;
                media.attributes.addAll(params.document.attributes);
                sendMediaRequest(params, media);
            }
        }
    }

    /**
     * 1280 is the default limit for the longer side.
     */
    public TLRPC.TL_photo generatePhotoSizes(String path, Uri imageUri) {
        return generatePhotoSizes(path, imageUri, 1280);
    }

    private TLRPC.TL_photo generatePhotoSizes(String path, Uri imageUri, int maxSide) {
        // Loads the image scaled to fit maxSide by maxSide; an unreadable image yields null, which
        // preparePhoto takes as the cue to send a document instead.
        Bitmap bitmap = ImageLoader.loadBitmap(path, imageUri, maxSide, maxSide, true);
        if (bitmap == null) {
            return null;
        }
        TLRPC.TL_photo photo = new TLRPC.TL_photo();
        photo.date = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
        // Starts with an empty file reference.
        photo.file_reference = new byte[0];
        // Saves a small size bounded by 90 at quality 55 and a main size bounded by maxSide at
        // quality 80; maxSide 2560 tags the main size "y" and 1280 tags it "x". If either save
        // fails, the whole photo is null.
        TLRPC.PhotoSize small = ImageLoader.scaleAndSaveImage(currentAccount, bitmap, 90, "s", 55, new TLRPC.TL_fileLocationUnavailable());
        TLRPC.PhotoSize big = ImageLoader.scaleAndSaveImage(currentAccount, bitmap, maxSide, maxSide > 1280 ? "y" : "x", 80, new TLRPC.TL_fileLocationUnavailable());
        if (small == null || big == null) {
            return null;
        }
        photo.sizes.add(small);
        photo.sizes.add(big);
        return photo;
    }

    private static String copyToCache(Uri uri, String mime) {
        String extension = mime == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        // Creates a cache file named "upload_" plus a random non-negative number, since the mask
        // clears the sign bit, plus the mime's extension, e.g. "image/png" gives "upload_123.png";
        // no extension is added when none is known.
        File file = new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), "upload_" + (Utilities.random.nextLong() & Long.MAX_VALUE) + (extension != null ? "." + extension : ""));
        try (InputStream stream = ApplicationLoader.applicationContext.getContentResolver().openInputStream(uri)) {
            // A null stream or a failed copy returns null, as does any exception, which is logged.
            return stream != null && AndroidUtilities.copyFile(stream, file) ? file.getAbsolutePath() : null;
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    private static String getMimeType(String path) {
        // Takes the extension from a file URI built from the path and lowercases it before lookup,
        // e.g. "IMG.JPG" maps like "img.jpg"; an unknown or missing extension gives
        // application/octet-stream.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String mime = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return mime != null ? mime : "application/octet-stream";
    }

    private static String getFileName(Uri uri, String path) {
        // Prefers the display name the content provider reports for the Uri; when there is no row
        // or an error occurs, it falls back to the last segment of path.
        if (uri != null) {
            try (Cursor cursor = ApplicationLoader.applicationContext.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        return new File(path).getName();
    }

    /**
     * Called on the background queue. Builds a document with the file size, current server time, a
     * filename attribute and, for GIFs, an animated attribute. It then sends it from the UI thread
     * with path set, so sendMedia uploads the file.
     */
    private static void prepareDocument(int account, String path, Uri uri, String mime, long dialogId, MessageObject replyToMsg, String caption, boolean notify, int scheduleDate) {
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.mime_type = mime != null ? mime : getMimeType(path);
        document.size = new File(path).length();
        document.date = ConnectionsManager.getInstance(account).getCurrentTime();
        TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
        name.file_name = getFileName(uri, path);
        document.attributes.add(name);
        if ("image/gif".equals(document.mime_type)) {
            document.attributes.add(new TLRPC.TL_documentAttributeAnimated());
        }
        AndroidUtilities.runOnUIThread(() -> getInstance(account).sendMessage(SendMessageParams.of(document, null, path, dialogId, replyToMsg, null, caption, null, null, null, notify, scheduleDate, 0, 0, null, null, false)));
    }

    /**
     * When no path is given, copies the Uri's content to the cache, then tries to build photo
     * sizes; forceDocument, a GIF or a failed decode sends the file as a document instead.
     */
    private static void preparePhoto(int account, String path, Uri uri, long dialogId, MessageObject replyToMsg, String caption, boolean notify, int scheduleDate, boolean forceDocument, boolean highQuality) {
        Utilities.globalQueue.postRunnable(() -> {
            // The content resolver's mime type is looked up only when the file must come from the
            // Uri; for a given path, the mime comes from the file extension.
            String mime = path == null && uri != null ? ApplicationLoader.applicationContext.getContentResolver().getType(uri) : null;
            String file = path != null ? path : uri != null ? copyToCache(uri, mime) : null;
            if (file == null) {
                return;
            }
            String fileMime = mime != null ? mime : getMimeType(file);
            // highQuality raises the main size limit from 1280 to 2560.
            TLRPC.TL_photo photo = forceDocument || "image/gif".equals(fileMime) ? null : getInstance(account).generatePhotoSizes(file, null, highQuality ? 2560 : 1280);
            if (photo == null) {
                prepareDocument(account, file, uri, fileMime, dialogId, replyToMsg, caption, notify, scheduleDate);
                return;
            }
            AndroidUtilities.runOnUIThread(() -> getInstance(account).sendMessage(SendMessageParams.of(photo, file, dialogId, replyToMsg, null, caption, null, null, null, notify, scheduleDate, 0, 0, null, false)));
        });
    }

    public static void prepareSendingPhoto(AccountInstance accountInstance, String imageFilePath, Uri imageUri, long dialogId, MessageObject replyToMsg, MessageObject replyToTopMsg, Object storyItem, Object quote, String caption, ArrayList<TLRPC.MessageEntity> entities, Object inputContent, int ttl, MessageObject editingMessageObject, boolean notify, int scheduleDate, int scheduleRepeatPeriod, Object shortcut, int mode) {
        preparePhoto(accountInstance.getCurrentAccount(), imageFilePath, imageUri, dialogId, replyToMsg, caption, notify, scheduleDate, false, false);
    }

    /**
     * Unlike the shorter overload, this one passes forceDocument through; neither overload
     * requests high quality.
     */
    public static void prepareSendingPhoto(AccountInstance accountInstance, String imageFilePath, String thumbFilePath, Uri imageUri, long dialogId, MessageObject replyToMsg, MessageObject replyToTopMsg, Object storyItem, Object quote, ArrayList<TLRPC.MessageEntity> entities, Object stickers, Object inputContent, int ttl, MessageObject editingMessageObject, VideoEditedInfo videoEditedInfo, boolean notify, int scheduleDate, int scheduleRepeatPeriod, int mode, boolean forceDocument, String caption, Object shortcut, int shortcutId, long effect, long price, long filterPeer, Object extra) {
        preparePhoto(accountInstance.getCurrentAccount(), imageFilePath, imageUri, dialogId, replyToMsg, caption, notify, scheduleDate, forceDocument, false);
    }

    /**
     * An explicit mime wins over the Uri's type; a given path is used in place, otherwise the
     * Uri's content is first copied into the cache.
     */
    public static void prepareSendingDocument(AccountInstance accountInstance, String path, String originalPath, Uri uri, String caption, String mime, long dialogId, MessageObject replyToMsg, MessageObject replyToTopMsg, Object storyItem, Object quote, MessageObject editingMessageObject, boolean notify, int scheduleDate, Object inputContent, Object shortcut, int shortcutId, boolean forceDocument) {
        int account = accountInstance.getCurrentAccount();
        Utilities.globalQueue.postRunnable(() -> {
            String resolvedMime = mime != null ? mime : uri != null ? ApplicationLoader.applicationContext.getContentResolver().getType(uri) : null;
            String file = path != null ? path : uri != null ? copyToCache(uri, resolvedMime) : null;
            if (file != null) {
                prepareDocument(account, file, uri, resolvedMime, dialogId, replyToMsg, caption, notify, scheduleDate);
            }
        });
    }

    /**
     * Each item is prepared and sent as its own message from its path, with no caption and its own
     * highQuality flag.
     */
    public static void prepareSendingMedia(AccountInstance accountInstance, ArrayList<SendingMediaInfo> media, long dialogId, MessageObject replyToMsg, MessageObject replyToTopMsg, Object storyItem, Object quote, boolean forceDocument, boolean groupMedia, MessageObject editingMessageObject, boolean notify, int scheduleDate, int scheduleRepeatPeriod, int mode, boolean updateStickersOrder, Object shortcut, Object extra, int shortcutId, long effect, boolean invertMedia, long price, long filterPeer, Object extraParams) {
        for (SendingMediaInfo info : media) {
            preparePhoto(accountInstance.getCurrentAccount(), info.path, null, dialogId, replyToMsg, null, notify, scheduleDate, forceDocument, info.highQuality);
        }
    }
}

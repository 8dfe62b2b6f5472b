/*
 * Wraps one server message for an account and works out a numeric media type once, at
 * construction, from the message's media and document attributes. The is... methods just compare
 * against that stored value. getDialogId works out the dialog id from the peer fields and writes
 * it back into the message, so later calls reuse it. When asked, the constructor also checks
 * whether the local attach path exists on disk.
 */
package org.telegram.messenger;

import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

import java.io.File;

public class MessageObject {
    /**
     * Only TYPE_TEXT is public; the other values are read through the is... methods. The numbers
     * are not contiguous.
     */
    public static final int TYPE_TEXT = 0;
    private static final int TYPE_PHOTO = 1;
    private static final int TYPE_VOICE = 2;
    private static final int TYPE_VIDEO = 3;
    private static final int TYPE_ROUND_VIDEO = 5;
    private static final int TYPE_GIF = 8;
    private static final int TYPE_FILE = 9;
    private static final int TYPE_SERVICE = 10;
    private static final int TYPE_STICKER = 13;
    private static final int TYPE_MUSIC = 14;
    private static final int TYPE_ANIMATED_STICKER = 15;

    public int currentAccount;
    public TLRPC.Message messageOwner;
    public CharSequence messageText;
    /**
     * Set once by computeType in the constructor and not recomputed if the message's media changes
     * later.
     */
    public int type;
    public boolean attachPathExists;
    public float audioProgress;
    public int audioProgressSec;
    public boolean isMediaSpoilersRevealed;
    public boolean isRepostPreview;
    public boolean preview;
    public boolean previewForward;
    public boolean sendPreview;
    public boolean useCustomPhoto;
    public VideoEditedInfo videoEditedInfo;

    public static class TextLayoutBlock {
    }

    public MessageObject(int account, TLRPC.Message message, boolean generateLayout, boolean checkMediaExists) {
        currentAccount = account;
        messageOwner = message;
        // A null message text becomes empty, so messageText is never null after construction.
        messageText = message.message != null ? message.message : "";
        type = computeType();
        // The disk check runs only when requested and the path is non-empty; otherwise
        // attachPathExists stays false.
        if (checkMediaExists && !TextUtils.isEmpty(message.attachPath)) {
            attachPathExists = new File(message.attachPath).exists();
        }
    }

    /**
     * The order of checks sets precedence: service, then no media, then photo, then sticker, GIF,
     * audio, video, and finally plain file.
     */
    private int computeType() {
        if (messageOwner instanceof TLRPC.TL_messageService) {
            return TYPE_SERVICE;
        }
        TLRPC.MessageMedia media = getMedia(messageOwner);
        // A missing media object and an explicit empty media both count as plain text.
        if (media == null || media instanceof TLRPC.TL_messageMediaEmpty) {
            return TYPE_TEXT;
        }
        if (media.photo != null) {
            return TYPE_PHOTO;
        }
        TLRPC.Document document = media.document;
        // Media with neither a photo nor a document also falls back to text.
        if (document == null) {
            return TYPE_TEXT;
        }
        // A missing mime type becomes empty, so the equals and startsWith calls below cannot hit
        // null.
        String mime = document.mime_type == null ? "" : document.mime_type;
        boolean sticker = false;
        boolean animated = false;
        TLRPC.TL_documentAttributeAudio audio = null;
        TLRPC.TL_documentAttributeVideo video = null;
        // One pass records which attributes are present. If several audio or video attributes
        // appear, the last one wins.
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeSticker) {
                sticker = true;
            } else if (attribute instanceof TLRPC.TL_documentAttributeAnimated) {
                animated = true;
            } else if (attribute instanceof TLRPC.TL_documentAttributeAudio) {
                audio = (TLRPC.TL_documentAttributeAudio) attribute;
            } else if (attribute instanceof TLRPC.TL_documentAttributeVideo) {
                video = (TLRPC.TL_documentAttributeVideo) attribute;
            }
        }
        if (sticker) {
            // Example: a sticker document with mime "application/x-tgsticker" gives
            // TYPE_ANIMATED_STICKER; any other mime gives TYPE_STICKER.
            return mime.equals("application/x-tgsticker") ? TYPE_ANIMATED_STICKER : TYPE_STICKER;
        }
        // A GIF mime type is enough on its own, but the animated flag needs a video mime. An
        // animated "video/mp4" is a GIF, while an animated document with a non-video mime and no
        // sticker attribute falls through to the audio, video and file checks.
        if (mime.equals("image/gif") || animated && mime.startsWith("video/")) {
            return TYPE_GIF;
        }
        // Audio is checked before video, so a document with both attributes is classed as voice or
        // music.
        if (audio != null) {
            return audio.voice ? TYPE_VOICE : TYPE_MUSIC;
        }
        if (video != null) {
            return video.round_message ? TYPE_ROUND_VIDEO : TYPE_VIDEO;
        }
        return TYPE_FILE;
    }

    public static TLRPC.MessageMedia getMedia(TLRPC.Message message) {
        return message == null ? null : message.media;
    }

    public static long getPeerId(TLRPC.Peer peer) {
        return DialogObject.getPeerDialogId(peer);
    }

    public int getId() {
        return messageOwner.id;
    }

    /**
     * Works out the id only while dialog_id is 0 and then stores it in the message, so later
     * changes to the peer fields are not reflected. Outgoing to user 42 gives 42. Incoming with a
     * user peer gives the sender's user id when from_id carries one, otherwise the peer's user id.
     * Any other peer goes through DialogObject. With no peer and no stored id it returns 0.
     */
    public long getDialogId() {
        if (messageOwner.dialog_id == 0 && messageOwner.peer_id != null) {
            if (messageOwner.peer_id.user_id != 0 && messageOwner.out) {
                messageOwner.dialog_id = messageOwner.peer_id.user_id;
            } else if (messageOwner.peer_id.user_id != 0) {
                messageOwner.dialog_id = messageOwner.from_id != null && messageOwner.from_id.user_id != 0 ? messageOwner.from_id.user_id : messageOwner.peer_id.user_id;
            } else {
                messageOwner.dialog_id = getPeerId(messageOwner.peer_id);
            }
        }
        return messageOwner.dialog_id;
    }

    public long getFromChatId() {
        // Prefers the sender peer and falls back to the conversation peer when from_id is null.
        if (messageOwner.from_id != null) {
            return getPeerId(messageOwner.from_id);
        }
        return getPeerId(messageOwner.peer_id);
    }

    public boolean isOutOwner() {
        return messageOwner.out;
    }

    public void setIsRead() {
        messageOwner.unread = false;
    }

    public TLRPC.Document getDocument() {
        TLRPC.MessageMedia media = getMedia(messageOwner);
        return media != null ? media.document : null;
    }

    public int getMaxMessageTextWidth() {
        // Uses the shorter screen side, so the width does not change with rotation. Example: a
        // 1080x2340 display gives 1080 × 0.8 = 864, minus dp(16).
        int width = Math.min(AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y);
        return (int) (width * 0.8f) - AndroidUtilities.dp(16);
    }

    /**
     * Returns the waveform of the first audio attribute. Returns null when there is no document or
     * no audio attribute.
     */
    public byte[] getWaveform() {
        TLRPC.Document document = getDocument();
        if (document == null) {
            return null;
        }
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeAudio) {
                return ((TLRPC.TL_documentAttributeAudio) attribute).waveform;
            }
        }
        return null;
    }

    public boolean isMediaEmpty() {
        // Service messages count as media-empty together with plain text.
        return type == TYPE_TEXT || type == TYPE_SERVICE;
    }

    public boolean isPhoto() {
        return type == TYPE_PHOTO;
    }

    public boolean isSticker() {
        return type == TYPE_STICKER;
    }

    public boolean isAnimatedSticker() {
        return type == TYPE_ANIMATED_STICKER;
    }

    public boolean isAnyKindOfSticker() {
        return type == TYPE_STICKER || type == TYPE_ANIMATED_STICKER;
    }

    public boolean isGif() {
        return type == TYPE_GIF;
    }

    public boolean isVoice() {
        return type == TYPE_VOICE;
    }

    public boolean isMusic() {
        return type == TYPE_MUSIC;
    }

    public boolean isVideo() {
        return type == TYPE_VIDEO;
    }

    public boolean isRoundVideo() {
        return type == TYPE_ROUND_VIDEO;
    }

    public boolean isSecretMedia() {
        TLRPC.MessageMedia media = getMedia(messageOwner);
        // True if either the media's ttl_seconds or the message's own ttl is positive; the message
        // ttl is checked even when there is no media.
        return media != null && media.ttl_seconds > 0 || messageOwner.ttl > 0;
    }

    public boolean isHiddenSensitive() {
        TLRPC.MessageMedia media = getMedia(messageOwner);
        // False whenever the message has no media object.
        return media != null && media.spoiler;
    }
}

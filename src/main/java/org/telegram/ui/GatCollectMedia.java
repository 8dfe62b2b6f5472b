/*
 * Sorts a message's media into a type string, or an empty string when the message is missing,
 * secret or a voice note, or its media is neither a photo nor a document with a document object.
 * snapshot narrows one of those types further by MIME type.
 */
package org.telegram.ui;

import apkmanager.stringen.decode.StringDecoder;

import java.util.Locale;

import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;

final class GatCollectMedia {

    static String type(MessageObject message) {
        // Secret media and voice messages are never classified.
        if (message == null || message.isSecretMedia() || message.isVoice()) {
            return "";
        }
        TLRPC.MessageMedia media = MessageObject.getMedia(message.messageOwner);
        if (media instanceof TLRPC.TL_messageMediaPhoto) {
            return StringDecoder._se_v1("").intern();
        }
        if (!(media instanceof TLRPC.TL_messageMediaDocument)) {
            return "";
        }
        TLRPC.Document document = message.getDocument();
        if (document == null) {
            return "";
        }
        String mime = document.mime_type;
        // Four exact MIME types, GIFs, and stickers or animated stickers with one of two MIME
        // types all map to the same type.
        if (StringDecoder._se_v1("").intern().equals(mime) || StringDecoder._se_v1("").intern().equals(mime)
                || StringDecoder._se_v1("").intern().equals(mime) || StringDecoder._se_v1("").intern().equals(mime)
                || message.isGif() || (message.isSticker() || message.isAnimatedSticker())
                && (StringDecoder._se_v1("").intern().equals(mime) || StringDecoder._se_v1("").intern().equals(mime))) {
            return StringDecoder._se_v1("").intern();
        }
        if (message.isVideo() || message.isRoundVideo()) {
            return StringDecoder._se_v1("").intern();
        }
        // Music, or a MIME type whose lowercase form starts with a fixed prefix, gets one type,
        // and any other document gets the fallback; Locale.US keeps the lowercasing independent of
        // the device language.
        return message.isMusic() || mime != null && mime.toLowerCase(Locale.US).startsWith(StringDecoder._se_v1("").intern())
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern();
    }

    /**
     * True only for one type from type(); a null document counts as a match, and otherwise the
     * MIME type must be one of three values.
     */
    static boolean snapshot(MessageObject message) {
        if (!StringDecoder._se_v1("").intern().equals(type(message))) {
            return false;
        }
        TLRPC.Document document = message.getDocument();
        return document == null
                || StringDecoder._se_v1("").intern().equals(document.mime_type)
                || StringDecoder._se_v1("").intern().equals(document.mime_type)
                || StringDecoder._se_v1("").intern().equals(document.mime_type);
    }
}

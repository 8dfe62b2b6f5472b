/*
 * Sniffs a local media file by its header, checks it, and builds the TLRPC document attributes
 * that describe it. mime() reads up to 512 bytes and picks a type string by checking prefixes, the
 * gzip magic, a marker at offset 4 or the EBML magic, and falls back to decoding bitmap bounds.
 * attributes() and animated() branch on the string that mime() returns. tgs() and videoSize()
 * serve both detection and attribute building, so a file is parsed again when its attributes are
 * built. staticSticker() separately re-encodes an image to WEBP.
 */
package org.telegram.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import apkmanager.stringen.decode.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.telegram.messenger.ImageLoader;
import org.telegram.tgnet.TLRPC;

final class GatEmojiMedia {
    /**
     * 20 * 1024 * 1024 bytes, so a 20,971,521-byte file is rejected.
     */
    static final long MAX_BYTES = 20971520L;

    static String mime(File input) throws Exception {
        // Rejects non-regular, empty or oversized files before any bytes are read.
        if (!input.isFile() || input.length() == 0L || input.length() > MAX_BYTES) {
            throw new Exception(StringDecoder._se_v1("").intern());
        }
        byte[] header = new byte[512];
        int read;
        try (FileInputStream in = new FileInputStream(input)) {
            // A short file fills only part of the header, so later checks rely on read rather than
            // the array length.
            read = in.read(header);
        }
        // ISO-8859-1 maps each byte to exactly one char, so string offsets equal byte offsets for
        // startsWith and substring; Math.max turns a -1 read into an empty string.
        String head = new String(header, 0, Math.max(0, read), StandardCharsets.ISO_8859_1);

        if (head.startsWith(StringDecoder._se_v1("").intern()) || head.startsWith(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        // Needs one marker at the start and a second one at byte offset 8.
        if (head.startsWith(StringDecoder._se_v1("").intern()) && head.substring(8).startsWith(StringDecoder._se_v1("").intern())) {
            // Only the first 512 bytes read here are searched for these markers.
            if (head.contains(StringDecoder._se_v1("").intern()) || head.contains(StringDecoder._se_v1("").intern())) {
                throw new Exception(StringDecoder._se_v1("").intern());
            }
            return StringDecoder._se_v1("").intern();
        }
        // gzip magic bytes
        if (read > 2 && (header[0] & 0xFF) == 0x1F && (header[1] & 0xFF) == 0x8B) {
            // Fully unpacks and parses the payload, so a gzip file that is not JSON throws here
            // instead of reaching the bitmap fallback.
            JSONObject json = tgs(input);
            // optInt yields 0 for a missing or non-numeric key, so absent dimensions fail the
            // check.
            if (json.optInt(StringDecoder._se_v1("").intern()) <= 0 || json.optInt(StringDecoder._se_v1("").intern()) <= 0 || json.optJSONArray(StringDecoder._se_v1("").intern()) == null) {
                throw new Exception(StringDecoder._se_v1("").intern());
            }
            return StringDecoder._se_v1("").intern();
        }
        // Matches a marker at byte offset 4; videoSize runs only for validation and throws unless
        // width, height and duration are all positive.
        if (read > 8 && head.substring(4).startsWith(StringDecoder._se_v1("").intern())) {
            videoSize(input);
            return StringDecoder._se_v1("").intern();
        }
        // EBML magic bytes
        if (read > 4 && (header[0] & 0xFF) == 0x1A && (header[1] & 0xFF) == 0x45 && (header[2] & 0xFF) == 0xDF && (header[3] & 0xFF) == 0xA3) {
            videoSize(input);
            return StringDecoder._se_v1("").intern();
        }

        // Decodes bounds only, without allocating pixels; an undecodable file leaves outWidth
        // non-positive and is rejected.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(input.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new Exception(StringDecoder._se_v1("").intern());
        }
        // A decodable image with no reported MIME type gets a default string.
        return options.outMimeType == null ? StringDecoder._se_v1("").intern() : options.outMimeType;
    }

    /**
     * The list always starts with a filename attribute and ends with an image-size attribute, plus
     * an optional sticker attribute; type-specific attributes sit between them.
     */
    static ArrayList<TLRPC.DocumentAttribute> attributes(File input, String mime) throws Exception {
        ArrayList<TLRPC.DocumentAttribute> attributes = new ArrayList<>();
        TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
        name.file_name = input.getName();
        attributes.add(name);

        int width;
        int height;
        if (mime.startsWith(StringDecoder._se_v1("").intern())) {
            int[] size = videoSize(input);
            width = size[0];
            height = size[1];
            TLRPC.TL_documentAttributeVideo video = new TLRPC.TL_documentAttributeVideo();
            video.w = width;
            video.h = height;
            // Duration arrives in milliseconds, so 2500 becomes 2.5 seconds.
            video.duration = size[2] / 1000.0;
            // Streaming is flagged for one exact MIME value only.
            video.supports_streaming = StringDecoder._se_v1("").intern().equals(mime);
            attributes.add(video);
            attributes.add(new TLRPC.TL_documentAttributeAnimated());
        } else {
            if (StringDecoder._se_v1("").intern().equals(mime)) {
                JSONObject json = tgs(input);
                // These dimensions come straight from JSON and are not rechecked here, unlike the
                // bitmap branch.
                width = json.optInt(StringDecoder._se_v1("").intern());
                height = json.optInt(StringDecoder._se_v1("").intern());
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(input.getAbsolutePath(), options);
                width = options.outWidth;
                height = options.outHeight;
                if (width <= 0 || height <= 0) {
                    throw new Exception(StringDecoder._se_v1("").intern());
                }
                if (StringDecoder._se_v1("").intern().equals(mime)) {
                    attributes.add(new TLRPC.TL_documentAttributeAnimated());
                }
            }
        }

        TLRPC.TL_documentAttributeImageSize size = new TLRPC.TL_documentAttributeImageSize();
        size.w = width;
        size.h = height;
        attributes.add(size);
        // Three MIME values get a sticker attribute with empty alt text and an empty sticker-set
        // reference.
        if (StringDecoder._se_v1("").intern().equals(mime) || StringDecoder._se_v1("").intern().equals(mime) || StringDecoder._se_v1("").intern().equals(mime)) {
            TLRPC.TL_documentAttributeSticker sticker = new TLRPC.TL_documentAttributeSticker();
            sticker.alt = "";
            sticker.stickerset = new TLRPC.TL_inputStickerSetEmpty();
            attributes.add(sticker);
        }
        return attributes;
    }

    static boolean animated(String mime) {
        // True for two exact values or any MIME string starting with a fixed prefix.
        return StringDecoder._se_v1("").intern().equals(mime) || StringDecoder._se_v1("").intern().equals(mime) || mime.startsWith(StringDecoder._se_v1("").intern());
    }

    static File staticSticker(File input, File output) throws Exception {
        // Loads the image scaled to fit within 512 by 512; a null result throws.
        Bitmap bitmap = ImageLoader.loadBitmap(input.getAbsolutePath(), null, 512f, 512f, true);
        if (bitmap == null) {
            throw new Exception(StringDecoder._se_v1("").intern());
        }
        try (FileOutputStream out = new FileOutputStream(output)) {
            // Quality 90; a false return from compress throws, and the finally block recycles the
            // bitmap on both paths.
            if (!bitmap.compress(Bitmap.CompressFormat.WEBP, 90, out)) {
                throw new Exception(StringDecoder._se_v1("").intern());
            }
        } finally {
            bitmap.recycle();
        }
        return output;
    }

    static JSONObject tgs(File input) throws Exception {
        try (InputStream in = new GZIPInputStream(new FileInputStream(input));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // cap the unpacked size
                if (out.size() + read > 2 * 1024 * 1024) {
                    throw new Exception(StringDecoder._se_v1("").intern());
                }
                out.write(buffer, 0, read);
            }
            return new JSONObject(out.toString(StringDecoder._se_v1("").intern()));
        }
    }

    static int[] videoSize(File input) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(input.getAbsolutePath());
            // extractMetadata returns null for a missing key, and Integer.parseInt(null) throws
            // NumberFormatException.
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (width <= 0 || height <= 0 || duration <= 0) {
                throw new Exception(StringDecoder._se_v1("").intern());
            }
            // Returns width, height, then duration in milliseconds.
            return new int[] {width, height, duration};
        } finally {
            // Releases the native retriever even when parsing or validation throws.
            retriever.release();
        }
    }
}

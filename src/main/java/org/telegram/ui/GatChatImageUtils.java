/*
 * Sizes chat images for display and shrinks images to fit a byte budget. fittedMessageSize takes a
 * message's pixel size from the local attachment file, else from the largest photo size, else from
 * a document image or video attribute, else from document thumbnails, and fits it into a box.
 * prepareFavoriteImage reads at most 24 MB from a stream and returns the bytes as they are if they
 * already fit. Otherwise it downsamples, scales the long side to at most 1024 px and re-encodes as
 * WebP at falling quality until the result fits.
 */
package org.telegram.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import apkmanager.stringen.decode.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.telegram.tgnet.TLRPC;

final class GatChatImageUtils {
	static final class PreparedImage {
		final byte[] bytes;
		final String mimeType;

		PreparedImage(byte[] bytes, String mimeType) {
			this.bytes = bytes;
			this.mimeType = mimeType;
		}
	}

	private static final int MAX_FAVORITE_IMAGE_SIDE = 1024;
	private static final int MAX_FAVORITE_SOURCE_BYTES = 24 * 1024 * 1024;

	private GatChatImageUtils() {
	}

	private static byte[] compressWebp(Bitmap bitmap, int quality) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Null when compress reports failure.
		return bitmap.compress(Bitmap.CompressFormat.WEBP, quality, output) ? output.toByteArray() : null;
	}

	/**
	 * Scales uniformly to fit maxWidth by maxHeight, which can also enlarge small images, then
	 * raises each side to its minimum on its own, which may change the ratio. For example,
	 * 2000x1000 into 400x400 gives scale 0.2 and 400x200; a minHeight of 250 makes it 400x250. The
	 * fallback is used when no size is known.
	 */
	static int[] fittedMessageSize(TLRPC.Message message, int maxWidth, int maxHeight, int minWidth, int minHeight, int fallbackWidth, int fallbackHeight) {
		int[] source = messageImageSize(message);
		if (source == null || source[0] <= 0 || source[1] <= 0) {
			return new int[]{fallbackWidth, fallbackHeight};
		}
		int size[] = new int[2];
		float scale = Math.min(maxWidth / (float) source[0], maxHeight / (float) source[1]);
		size[0] = Math.max(minWidth, Math.max(1, Math.round(source[0] * scale)));
		size[1] = Math.max(minHeight, Math.max(1, Math.round(source[1] * scale)));
		return size;
	}

	private static int[] largestPhotoSize(ArrayList<TLRPC.PhotoSize> sizes) {
		int width = 0;
		int height = 0;
		if (sizes != null) {
			for (TLRPC.PhotoSize size : sizes) {
				// Compares areas as long so large sides cannot overflow int; on a tie the earlier
				// entry wins, and null entries or non-positive sides are skipped.
				if (size != null && size.w > 0 && size.h > 0 && (long) size.w * size.h > (long) width * height) {
					width = size.w;
					height = size.h;
				}
			}
		}
		return width > 0 && height > 0 ? new int[]{width, height} : null;
	}

	private static int[] messageImageSize(TLRPC.Message message) {
		if (message == null) {
			return null;
		}
		// A bounds-only decode of the local file gives its true pixel size without loading pixels;
		// if it yields no bounds, the media metadata is used instead.
		if (!TextUtils.isEmpty(message.attachPath)) {
			File attach = new File(message.attachPath);
			if (attach.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(attach.getAbsolutePath(), options);
				if (options.outWidth > 0 && options.outHeight > 0) {
					return new int[]{options.outWidth, options.outHeight};
				}
			}
		}
		if (message.media == null) {
			return null;
		}
		// An empty-photo placeholder, or a photo with no usable size, falls through to the
		// document.
		if (message.media.photo != null && !(message.media.photo instanceof TLRPC.TL_photoEmpty)) {
			int[] photo = largestPhotoSize(message.media.photo.sizes);
			if (photo != null) {
				return photo;
			}
		}
		TLRPC.Document document = message.media.document;
		if (document == null) {
			return null;
		}
		// The first image-size or video attribute with positive sides wins; thumbnails are used
		// only when none qualifies.
		for (TLRPC.DocumentAttribute attribute : document.attributes) {
			if ((attribute instanceof TLRPC.TL_documentAttributeImageSize || attribute instanceof TLRPC.TL_documentAttributeVideo) && attribute.w > 0 && attribute.h > 0) {
				return new int[]{attribute.w, attribute.h};
			}
		}
		return largestPhotoSize(document.thumbs);
	}

	static PreparedImage prepareFavoriteImage(InputStream input, String mimeType, int maxBytes) throws Exception {
		byte[] source = readBytes(input, MAX_FAVORITE_SOURCE_BYTES);
		// Null covers a null stream, a stream over 24 MB, and an empty one.
		if (source == null || source.length == 0) {
			return null;
		}
		// Input already within budget keeps its original bytes and mime type.
		if (source.length <= maxBytes) {
			return new PreparedImage(source, mimeType);
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		BitmapFactory.Options decode = new BitmapFactory.Options();
		decode.inSampleSize = 1;
		// Doubles the sample size until the long side is at most 2048; for example, 6000 px tries
		// 1 (6000), then 2 (3000), then 4 (1500) and stops at 4.
		while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > MAX_FAVORITE_IMAGE_SIDE * 2) {
			decode.inSampleSize *= 2;
		}
		Bitmap decoded = BitmapFactory.decodeByteArray(source, 0, source.length, decode);
		if (decoded == null) {
			return null;
		}
		Bitmap bitmap = scaleDown(decoded, MAX_FAVORITE_IMAGE_SIDE);
		// Recycles the intermediate bitmap only when scaleDown made a new one; otherwise it is the
		// same bitmap that finally recycles.
		if (bitmap != decoded) {
			decoded.recycle();
		}
		try {
			// Tries qualities 90, 80, 70 and 60, and returns null if even 60 exceeds maxBytes.
			for (int quality = 90; quality >= 55; quality -= 10) {
				byte[] converted = compressWebp(bitmap, quality);
				if (converted != null && converted.length <= maxBytes) {
					return new PreparedImage(converted, StringDecoder._se_v1("").intern());
				}
			}
			return null;
		} finally {
			bitmap.recycle();
		}
	}

	private static byte[] readBytes(InputStream input, int maxBytes) throws Exception {
		if (input == null) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		int count = 0;
		// Keeps a running total and returns null as soon as it passes maxBytes, without reading
		// the rest of the stream; the stream is not closed here.
		for (int read; (read = input.read(buffer)) >= 0;) {
			count += read;
			if (count > maxBytes) {
				return null;
			}
			output.write(buffer, 0, read);
		}
		return output.toByteArray();
	}

	private static Bitmap scaleDown(Bitmap bitmap, int maxSide) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int side = Math.max(width, height);
		if (side <= maxSide) {
			return bitmap;
		}
		// For example, 1500x1000 with maxSide 1024 gives a scale of about 0.683 and a size of
		// 1024x683.
		float scale = maxSide / (float) side;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
	}
}

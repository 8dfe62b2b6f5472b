/*
 * Keeps, per account, a record of an uploaded avatar: its InputFile and small and big
 * FileLocations, each TL-serialized, Base64-encoded and stored as a JSON string in
 * SharedPreferences. avatarKeyFor derives the key from the file, save writes the record with a
 * timestamp, get reads it back for keys with the expected prefix, and createAvatarView renders the
 * small location. Failures at any step give null or are skipped silently rather than thrown.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import apkmanager.stringen.decode.StringDecoder;

import org.json.JSONObject;
import org.telegram.messenger.ImageLocation;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.BackupImageView;

final class GatGroupPendingAvatarStore {
	static final String PREFIX = "";

	/**
	 * Filled by get; either field may be null on its own, but get never returns a holder whose
	 * input file and small location are both null.
	 */
	static class PendingAvatar {
		TLRPC.InputFile inputFile;
		TLRPC.FileLocation smallLocation;
		TLRPC.FileLocation bigLocation;
	}

	private GatGroupPendingAvatarStore() {
	}

	/**
	 * Hashes id, parts and name (a default when the name is empty), then masks with
	 * Integer.MAX_VALUE so the appended number is never negative, e.g. a hash of -5 becomes
	 * 2147483643. A null file gives an empty key, which save and get both reject.
	 */
	static String avatarKeyFor(TLRPC.InputFile file) {
		if (file == null)
			return "";
		var seed = file.id + StringDecoder.decode("").intern() + file.parts
				+ StringDecoder.decode("").intern() + firstNonEmpty(file.name,
						StringDecoder.decode("").intern());
		return new StringBuilder(StringDecoder.decode("")
				.intern())
				.append(seed.hashCode() & Integer.MAX_VALUE)
				.toString();
	}

	/**
	 * Returns null when nothing is stored or there is no small location, so callers must supply
	 * their own fallback view.
	 */
	static View createAvatarView(Context context, int currentAccount, String key, int size, int roundRadius) {
		var pending = get(context, currentAccount, key);
		if (pending == null || pending.smallLocation == null)
			return null;
		var imageView = new BackupImageView(context);
		imageView.getImageReceiver().setCurrentAccount(currentAccount);
		imageView.setRoundRadius(roundRadius);
		imageView.setImage(
				ImageLocation.getForLocal(pending.smallLocation),
				size + StringDecoder.decode("")
						.intern() + size,
				(Drawable) null, (Object) null);
		return imageView;
	}

	/**
	 * Returns null for empty input and for text Base64 cannot decode.
	 */
	private static byte[] decode(String value) {
		if (TextUtils.isEmpty(value))
			return null;
		try {
			return Base64.decode(value, Base64.NO_WRAP);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Reads the leading 32-bit constructor id and lets TLdeserialize pick the type from it; the
	 * finally block frees the buffer on every path.
	 */
	private static TLRPC.FileLocation deserializeFileLocation(String value) {
		var data = decode(value);
		if (data == null)
			return null;
		var serialized = new SerializedData(data);
		try {
			return TLRPC.FileLocation.TLdeserialize(serialized,
					serialized.readInt32(false), false);
		} catch (Exception ignored) {
			return null;
		} finally {
			serialized.cleanup();
		}
	}

	private static TLRPC.InputFile deserializeInputFile(String value) {
		var data = decode(value);
		if (data == null)
			return null;
		var serialized = new SerializedData(data);
		try {
			return TLRPC.InputFile.TLdeserialize(serialized,
					serialized.readInt32(false), false);
		} catch (Exception ignored) {
			return null;
		} finally {
			serialized.cleanup();
		}
	}

	private static String firstNonEmpty(String a, String b) {
		return TextUtils.isEmpty(a) ? b : a;
	}

	/**
	 * Missing JSON fields read as "", which decode maps to null, so a partial record still loads
	 * if the input file or small location survives.
	 */
	static PendingAvatar get(Context context, int currentAccount, String key) {
		if (context == null || !isPendingAvatarKey(key))
			return null;
		var raw = preferences(context, currentAccount).getString(key, "");
		if (TextUtils.isEmpty(raw))
			return null;
		try {
			var json = new JSONObject(raw);
			var pending = new PendingAvatar();
			pending.inputFile = deserializeInputFile(
					json.optString(StringDecoder.decode("")
							.intern(),
							""));
			pending.smallLocation = deserializeFileLocation(json
					.optString(StringDecoder.decode("").intern(),
							""));
			pending.bigLocation = deserializeFileLocation(json
					.optString(StringDecoder.decode("").intern(),
							""));
			return pending.inputFile != null || pending.smallLocation != null
					? pending
					: null;
		} catch (Exception ignored) {
			return null;
		}
	}

	static boolean isPendingAvatarKey(String key) {
		return !TextUtils.isEmpty(key)
				&& key.startsWith(StringDecoder.decode("")
						.intern());
	}

	/**
	 * One preferences file per account, named by a fixed base followed by the account number.
	 */
	private static SharedPreferences preferences(Context context, int currentAccount) {
		return context.getSharedPreferences(
				new StringBuilder(StringDecoder.decode("")
						.intern()).append(currentAccount).toString(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Does nothing for a null context, empty key or null input file; null locations are stored as
	 * "". apply writes in the background, so a get right after may still see the old value.
	 */
	static void save(Context context,
			int currentAccount,
			String key,
			TLRPC.InputFile inputFile,
			TLRPC.FileLocation smallLocation,
			TLRPC.FileLocation bigLocation) {
		if (context == null || TextUtils.isEmpty(key) || inputFile == null)
			return;
		try {
			var json = new JSONObject();
			json.put(StringDecoder.decode("").intern(),
					serialize(inputFile));
			json.put(StringDecoder.decode("")
					.intern(), serialize(smallLocation));
			json.put(StringDecoder.decode("")
					.intern(), serialize(bigLocation));
			// The save time is stored with the record, but get does not read it.
			json.put(StringDecoder.decode("").intern(),
					System.currentTimeMillis());
			preferences(context, currentAccount).edit().putString(
					key, json.toString()).apply();
		} catch (Exception ignored) {
		}
	}

	/**
	 * A null object or a failed serialization yields "", which the deserializers read back as
	 * null.
	 */
	private static String serialize(TLObject object) {
		if (object == null)
			return "";
		var serialized = new SerializedData();
		try {
			object.serializeToStream(serialized);
			return Base64.encodeToString(serialized.toByteArray(), Base64.NO_WRAP);
		} catch (Exception ignored) {
			return "";
		} finally {
			serialized.cleanup();
		}
	}
}

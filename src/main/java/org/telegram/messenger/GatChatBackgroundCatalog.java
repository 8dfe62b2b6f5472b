/*
 * Keeps a small set of chat background images for each account, one for each entry in a fixed key
 * list, each tied to a lowercase SHA-256 hash and a MIME type that a server catalog announces.
 * refresh asks the server for the catalog at most once a minute and records the wanted hash for
 * each key. drawable then serves the cached bitmap or calls load, which reads the file cache on a
 * background queue and falls back to download, which fetches the bytes as Base64. Every image must
 * pass decode's hash, MIME and size checks before it is cached, shown or persisted. Results return
 * to the UI thread through runOnUIThread, and a State is replaced when the account's user changes,
 * so late callbacks for the old user are dropped.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Base64;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

final class GatChatBackgroundCatalog {
	/**
	 * Minimum gap in elapsed-realtime milliseconds between two catalog requests for one account.
	 */
	private static final long REFRESH_INTERVAL = 60L * 1000L;
	/**
	 * Upper bound on image bytes, checked both when reading a cached file and in decode.
	 */
	private static final int MAX_BYTES = 768 * 1024;
	private static final String[] KEYS = {
			StringDecoder._se_v1("").intern(),
			StringDecoder._se_v1("").intern(),
			StringDecoder._se_v1("").intern()
	};
	/**
	 * Indexed directly by account number; state() fills a slot lazily.
	 */
	private static final State[] STATES = new State[4];
	private static final DispatchQueue QUEUE =
			new DispatchQueue(StringDecoder._se_v1("").intern());
	private interface Result {
		void complete(JSONObject json);
	}
	/**
	 * Per-user bookkeeping, mutated from the UI-thread callbacks. Every array is indexed like
	 * KEYS.
	 */
	private static final class State {
		final long userId;
		final SharedPreferences preferences;
		final String[] hashes = new String[KEYS.length];
		final String[] mimeTypes = new String[KEYS.length];
		/**
		 * Hash and MIME type of the image that last decoded successfully; only these are written
		 * to preferences, so a restart resumes from the last good image.
		 */
		final String[] activeHashes = new String[KEYS.length];
		final String[] activeMimeTypes = new String[KEYS.length];
		final Bitmap[] images = new Bitmap[KEYS.length];
		/**
		 * Hash currently being read or downloaded, so drawable does not start a second load for
		 * it.
		 */
		final String[] loading = new String[KEYS.length];
		/**
		 * Hash whose last load failed; load skips it until refresh clears the mark.
		 */
		final String[] failed = new String[KEYS.length];
		boolean refreshing;
		/**
		 * Starts one interval in the past so the first refresh always passes the interval check.
		 */
		long lastRefresh = -REFRESH_INTERVAL;
		State(int account) {
			userId = UserConfig.getInstance(account).getClientUserId();
			preferences = ApplicationLoader.applicationContext.getSharedPreferences(
					new StringBuilder(StringDecoder._se_v1("").intern()).append(account).toString(),
					Context.MODE_PRIVATE);
			// Wanted and active values both start from the persisted values, so a fresh State
			// treats the last good image as current.
			for (int i = 0; i < KEYS.length; i++) {
				hashes[i] = preferences.getString(KEYS[i], "");
				mimeTypes[i] = preferences.getString(KEYS[i] + StringDecoder._se_v1("").intern(), "");
				activeHashes[i] = hashes[i];
				activeMimeTypes[i] = mimeTypes[i];
			}
		}
	}
	/**
	 * Returns null for an unknown key, an empty or invalid reference, or an image not yet in
	 * memory; in the last case it starts load, and changed() signals once the bitmap arrives.
	 */
	static Drawable drawable(Context context, int account, String key) {
		int index = index(key);
		if (index < 0) {
			return null;
		}
		State state = state(account);
		if (!validImageReference(state.hashes[index], state.mimeTypes[index]) || state.hashes[index].isEmpty()) {
			return null;
		}
		// A refresh can change the wanted hash while the old bitmap is still held; the mismatch
		// starts a load, and the old bitmap stays on show until finish replaces it.
		if (state.images[index] == null || !state.hashes[index].equals(state.activeHashes[index])) {
			load(account, state, index);
		}
		return state.images[index] == null ?
				null : new BitmapDrawable(context.getResources(), state.images[index]);
	}
	static void refresh(int account) {
		State state = state(account);
		long now = SystemClock.elapsedRealtime();
		// Skips stale or logged-out states, overlapping requests, and calls less than
		// REFRESH_INTERVAL after the last attempt. The time is recorded before the reply, so a
		// failed request still waits a full interval.
		if (!current(account, state) || state.refreshing || now - state.lastRefresh < REFRESH_INTERVAL) {
			return;
		}
		state.refreshing = true;
		state.lastRefresh = now;
		request(account, state, StringDecoder._se_v1("").intern(), null, json -> {
			state.refreshing = false;
			JSONArray catalogs = json == null ? null :
					json.optJSONArray(StringDecoder._se_v1("").intern());
			// The catalog must list exactly one entry per key. With that count and the duplicate
			// check below, every slot of hashes and mimeTypes is filled after the loop.
			if (catalogs == null || catalogs.length() != KEYS.length) {
				return;
			}
			String[] hashes = new String[KEYS.length];
			String[] mimeTypes = new String[KEYS.length];
			// Any malformed or duplicate entry rejects the whole catalog
			for (int i = 0; i < catalogs.length(); i++) {
				JSONObject item = catalogs.optJSONObject(i);
				if (item == null || !(item.opt(StringDecoder._se_v1("").intern()) instanceof String) ||
						!(item.opt(StringDecoder._se_v1("").intern()) instanceof String) ||
						!(item.opt(StringDecoder._se_v1("").intern()) instanceof String)) {
					return;
				}
				int index = index(item.optString(StringDecoder._se_v1("").intern()));
				String hash = item.optString(StringDecoder._se_v1("").intern(), "");
				String mimeType = item.optString(StringDecoder._se_v1("").intern(), "");
				// An empty hash with an empty MIME type is valid and clears that background
				// further down.
				if (index < 0 || hashes[index] != null || !validImageReference(hash, mimeType)) {
					return;
				}
				hashes[index] = hash;
				mimeTypes[index] = mimeType;
			}
			boolean changed = false;
			SharedPreferences.Editor editor = state.preferences.edit();
			for (int i = 0; i < KEYS.length; i++) {
				changed |= !hashes[i].equals(state.hashes[i]) ||
						!mimeTypes[i].equals(state.mimeTypes[i]);
				state.hashes[i] = hashes[i];
				state.mimeTypes[i] = mimeTypes[i];
				// Clearing failed marks lets a previously failing hash be retried, and counts as a
				// change so listeners ask again.
				changed |= state.failed[i] != null;
				state.failed[i] = null;
				// Non-empty new hashes leave the old bitmap in place; drawable loads the new image
				// on its next call.
				if (hashes[i].isEmpty()) {
					state.images[i] = null;
					state.activeHashes[i] = "";
					state.activeMimeTypes[i] = "";
					editor.remove(KEYS[i])
							.remove(KEYS[i] + StringDecoder._se_v1("").intern());
				}
			}
			editor.apply();
			if (changed) {
				changed(account);
			}
		});
	}
	/**
	 * Runs on the UI thread. It reads the cached file on QUEUE and continues on the UI thread with
	 * finish, or with download when the cached copy is missing or fails verification.
	 */
	private static void load(int account, State state, int index) {
		String hash = state.hashes[index];
		if (!current(account, state) || hash.isEmpty() || hash.equals(state.loading[index]) ||
				hash.equals(state.failed[index])) {
			return;
		}
		state.loading[index] = hash;
		String mimeType = state.mimeTypes[index];
		File file = imageFile(account, hash);
		String fallbackHash = state.activeHashes[index];
		String fallbackMime = state.activeMimeTypes[index];
		// Show the previously active image while the new one is fetched
		boolean loadFallback = state.images[index] == null && !fallbackHash.isEmpty() &&
				!hash.equals(fallbackHash);
		QUEUE.postRunnable(() -> {
			Bitmap bitmap = readImage(file, hash, mimeType);
			// The previous image is read only when the wanted file is missing, so a cache hit
			// never costs two reads.
			Bitmap fallback = bitmap == null && loadFallback ?
					readImage(imageFile(account, fallbackHash), fallbackHash, fallbackMime) : null;
			AndroidUtilities.runOnUIThread(() -> {
				if (fallback != null) {
					// The fallback is installed only if it is still the active image and nothing
					// else was set meanwhile; otherwise it is recycled.
					if (current(account, state) && fallbackHash.equals(state.activeHashes[index]) &&
							state.images[index] == null) {
						state.images[index] = fallback;
						changed(account);
					} else {
						fallback.recycle();
					}
				}
				// For a stale state or a superseded hash, finish clears the loading mark and
				// recycles the bitmap.
				if (!current(account, state) || !hash.equals(state.hashes[index])) {
					finish(account, state, index, hash, bitmap);
				} else if (bitmap != null) {
					finish(account, state, index, hash, bitmap);
				} else {
					download(account, state, index, hash, mimeType, file);
				}
			});
		});
	}
	/**
	 * The reply must echo the same key, hash and MIME type; any mismatch or failed request marks
	 * the hash as failed through finish.
	 */
	private static void download(int account, State state, int index, String hash, String mimeType, File file) {
		JSONObject payload = new JSONObject();
		try {
			payload.put(StringDecoder._se_v1("").intern(), KEYS[index])
					.put(StringDecoder._se_v1("").intern(), hash);
		} catch (Exception ignored) {
		}
		request(account, state, "", payload, json -> {
			if (json == null || !KEYS[index].equals(json.optString(
					StringDecoder._se_v1("").intern())) || !hash.equals(json.optString(
					StringDecoder._se_v1("").intern())) || !mimeType.equals(json.optString(
					StringDecoder._se_v1("").intern()))) {
				finish(account, state, index, hash, null);
				return;
			}
			String data = json.optString(StringDecoder._se_v1("").intern(), "");
			QUEUE.postRunnable(() -> {
				Bitmap bitmap = null;
				try {
					// Base64 grows data by about a third, so this character limit is only a coarse
					// check; decode enforces MAX_BYTES on the decoded bytes.
					if (data.length() <= 1024 * 1024) {
						byte[] bytes = Base64.decode(data, Base64.DEFAULT);
						bitmap = decode(bytes, hash, mimeType);
						// Only bytes that passed decode are written, so the cache never holds
						// unverified data.
						if (bitmap != null &&
								(file.getParentFile().isDirectory() || file.getParentFile().mkdirs())) {
							// Write to a temporary file first, then move it into place
							File tmp = new File(file.getPath() +
									StringDecoder._se_v1("").intern());
							try (FileOutputStream out = new FileOutputStream(tmp)) {
								out.write(bytes);
							}
							// If the rename fails the temporary file is removed; the bitmap is
							// still returned, and the next load will download again.
							if (!tmp.renameTo(file)) {
								tmp.delete();
							}
						}
					}
				} catch (Exception | OutOfMemoryError ignored) {
				}
				Bitmap result = bitmap;
				AndroidUtilities.runOnUIThread(() ->
						finish(account, state, index, hash, result));
			});
		});
	}
	/**
	 * Applies a load result on the UI thread. A stale state or superseded hash recycles the
	 * bitmap; a null bitmap marks the hash failed; success makes it active, persists it and
	 * notifies.
	 */
	private static void finish(int account, State state, int index, String hash, Bitmap bitmap) {
		if (hash.equals(state.loading[index])) {
			state.loading[index] = null;
		}
		if (!current(account, state) || !hash.equals(state.hashes[index])) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			return;
		}
		if (bitmap == null) {
			state.failed[index] = hash;
			return;
		}
		state.images[index] = bitmap;
		state.activeHashes[index] = hash;
		state.activeMimeTypes[index] = state.mimeTypes[index];
		state.preferences.edit()
				.putString(KEYS[index], hash)
				.putString(KEYS[index] + StringDecoder._se_v1("").intern(),
						state.mimeTypes[index])
				.apply();
		state.failed[index] = null;
		changed(account);
	}
	/**
	 * Returns null for a missing, empty or oversized file, a short read, or any failure in decode.
	 */
	private static Bitmap readImage(File file, String hash, String mimeType) {
		try {
			if (file.isFile() && file.length() > 0 && file.length() <= MAX_BYTES) {
				byte[] bytes = new byte[(int) file.length()];
				try (FileInputStream in = new FileInputStream(file)) {
					int offset = 0;
					while (offset < bytes.length) {
						int read = in.read(bytes, offset, bytes.length - offset);
						if (read <= 0) {
							break;
						}
						offset += read;
					}
					if (offset == bytes.length) {
						return decode(bytes, hash, mimeType);
					}
				}
			}
		} catch (Exception | OutOfMemoryError ignored) {
		}
		return null;
	}
	private static Bitmap decode(byte[] bytes, String hash, String mimeType) {
		// The image must match its SHA-256 hash and declared MIME type
		if (bytes.length == 0 || bytes.length > MAX_BYTES ||
				!hash.equals(Utilities.bytesToHex(Utilities.computeSHA256(bytes)).toLowerCase(Locale.ROOT))) {
			return null;
		}
		// A bounds-only pass reads dimensions and MIME type without allocating pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0 || options.outWidth > 4096 ||
				options.outHeight > 4096 || !mimeType.equals(options.outMimeType)) {
			return null;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Halves resolution until the image fits 1080x1920. For example, 4096x4096 goes 1 to 2
		// (2048) to 4 (1024), giving 1024x1024; 1440x2560 stops at 2, giving 720x1280.
		while (options.outWidth / options.inSampleSize > 1080 ||
				options.outHeight / options.inSampleSize > 1920) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}
	/**
	 * Sends the payload with the given action added and calls callback exactly once on the UI
	 * thread: with the reply JSON, or with null on a bad reply, a reply without its success flag,
	 * or a timeout. If the state has gone stale by then, the callback is not called.
	 */
	private static void request(int account, State state, String action, JSONObject input, Result callback) {
		JSONObject payload = input == null ? new JSONObject() : input;
		try {
			payload.put(StringDecoder._se_v1("").intern(), action);
		} catch (Exception ignored) {
			callback.complete(null);
			return;
		}
		TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
		request.biz_data = new TLRPC.TL_bizDataRaw();
		request.biz_data.data = payload.toString().getBytes(StandardCharsets.UTF_8);
		// Shared between the response and the timeout so only one of them completes
		boolean[] completed = { false };
		int[] token = { 0 };
		// Fires after 15 seconds, cancels the network request and reports null unless the response
		// got there first.
		Runnable timeout = () -> {
			if (completed[0]) {
				return;
			}
			completed[0] = true;
			ConnectionsManager.getInstance(account).cancelRequest(token[0], false);
			if (current(account, state)) {
				callback.complete(null);
			}
		};
		token[0] = ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> {
			JSONObject json = null;
			if (error == null && response instanceof TLRPC.TL_bizDataRaw) {
				byte[] data = ((TLRPC.TL_bizDataRaw) response).data;
				// Replies larger than this many bytes are ignored and count as a failure.
				if (data != null && data.length <= 1052672) {
					try {
						json = new JSONObject(new String(data, StandardCharsets.UTF_8));
					} catch (Exception ignored) {
					}
				}
			}
			JSONObject result = json;
			AndroidUtilities.runOnUIThread(() -> {
				// Both this and the timeout run on the UI thread, so the shared flag needs no
				// locking.
				if (completed[0]) {
					return;
				}
				completed[0] = true;
				AndroidUtilities.cancelRunOnUIThread(timeout);
				if (current(account, state)) {
					callback.complete(result == null ||
							!result.optBoolean(StringDecoder._se_v1("").intern()) ?
							null : result);
				}
			});
		}, ConnectionsManager.RequestFlagFailOnServerErrors);
		AndroidUtilities.runOnUIThread(timeout, 15000);
	}
	private static void changed(int account) {
		GatChatAppearanceSettings.invalidateBackgrounds(account);
		NotificationCenter.getGlobalInstance().postNotificationName(
				NotificationCenter.didSetNewWallpapper);
	}
	/**
	 * Creates a State the first time an account is seen and again whenever its client user id
	 * differs, which is what makes current() reject callbacks for the old State.
	 */
	private static State state(int account) {
		State state = STATES[account];
		if (state == null || state.userId != UserConfig.getInstance(account).getClientUserId()) {
			state = new State(account);
			STATES[account] = state;
		}
		return state;
	}
	private static File imageFile(int account, String hash) {
		return new File(ApplicationLoader.getFilesDirFixed(StringDecoder._se_v1("").intern()),
				account + StringDecoder._se_v1("").intern() + hash +
				StringDecoder._se_v1("").intern());
	}
	/**
	 * False when the State has been replaced, the user id is not positive, or the account's user
	 * changed since the State was built.
	 */
	private static boolean current(int account, State state) {
		return STATES[account] == state && state.userId > 0 &&
				UserConfig.getInstance(account).getClientUserId() == state.userId;
	}
	private static int index(String key) {
		for (int i = 0; i < KEYS.length; i++) {
			if (KEYS[i].equals(key)) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * An empty hash is valid only with an empty MIME type; otherwise the hash must match a pattern
	 * and the MIME type must equal one of two accepted values.
	 */
	private static boolean validImageReference(String hash, String mimeType) {
		return hash.isEmpty() ? mimeType.isEmpty() : hash.matches(StringDecoder._se_v1("").intern()) &&
				(StringDecoder._se_v1("").intern().equals(mimeType) ||
				StringDecoder._se_v1("").intern().equals(mimeType));
	}
}

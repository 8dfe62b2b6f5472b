/*
 * Loads images off the main thread and keeps decoded ones in a memory cache. loadImage runs on
 * imageLoadQueue and downloads first when asked. It decodes a downscaled, EXIF-rotated bitmap
 * through loadBitmap, then stores it and calls back on the UI thread. loadHttpFile fetches a URL
 * into the cache directory on a separate queue, tracks the URLs in flight, and reports the result
 * through NotificationCenter. Static helpers save a scaled JPEG as a photo size and read a gzip
 * file as text.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.LruCache;

import org.telegram.tgnet.TLRPC;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class ImageLoader {

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built loader.
     */
    private static volatile ImageLoader Instance;

    private final LruCache<String, BitmapDrawable> memCache;
    private final DispatchQueue imageLoadQueue = new DispatchQueue("imageLoadQueue");
    private final DispatchQueue httpFileLoadQueue = new DispatchQueue("httpFileLoadQueue");
    private final Set<String> httpFileLoading = Collections.synchronizedSet(new HashSet<>());

    public static ImageLoader getInstance() {
        ImageLoader localInstance = Instance;
        if (localInstance == null) {
            synchronized (ImageLoader.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new ImageLoader();
                }
            }
        }
        return localInstance;
    }

    private ImageLoader() {
        // Caps the cache at one eighth of the heap or 64 MiB, whichever is smaller, counted in
        // bitmap bytes. A 256 MiB heap gives 32 MiB, and a 1 GiB heap gives 64 MiB.
        int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 64L * 1024 * 1024);
        memCache = new LruCache<String, BitmapDrawable>(cacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    public static File getHttpFilePath(String url, String ext) {
        // The file name is the MD5 of the URL, so one URL maps to one cached file and a finished
        // download is reused.
        String name = Utilities.MD5(url == null ? "" : url);
        return new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), ext == null || ext.isEmpty() ? name : name + "." + ext);
    }

    public boolean isLoadingHttpFile(String url) {
        return httpFileLoading.contains(url);
    }

    public void loadHttpFile(String url, String ext, int account) {
        // add returns false for a URL already in flight, which turns a second request into a
        // no-op.
        if (url == null || !httpFileLoading.add(url)) {
            return;
        }
        File file = getHttpFilePath(url, ext);
        httpFileLoadQueue.postRunnable(() -> {
            boolean loaded = downloadHttpFile(url, file);
            // The in-flight mark is cleared on the UI thread before notifying, so a listener may
            // request the same URL again at once.
            AndroidUtilities.runOnUIThread(() -> {
                httpFileLoading.remove(url);
                if (loaded) {
                    NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.httpFileDidLoad, url, file.getAbsolutePath());
                } else {
                    NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.httpFileDidFailedLoad, url, 0);
                }
            });
        });
    }

    private static boolean downloadHttpFile(String url, File file) {
        // A non-empty target file means an earlier download finished, since only a complete temp
        // file is renamed into place.
        if (file.isFile() && file.length() > 0) {
            return true;
        }
        // The thread id keeps this queue and imageLoadQueue from writing the same temp file when
        // both fetch one URL.
        File temp = new File(file.getAbsolutePath() + "." + Thread.currentThread().getId() + ".temp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setInstanceFollowRedirects(true);
            // Integer division keeps only 2xx answers: 200 and 206 pass, while 304 or 404 return
            // false.
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            try (InputStream input = connection.getInputStream()) {
                if (!AndroidUtilities.copyFile(input, temp)) {
                    return false;
                }
            }
            // An empty body counts as failure, and so does a failed rename.
            return temp.length() > 0 && temp.renameTo(file);
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on every path. After a successful rename nothing is left under the temp name;
            // otherwise a partial or empty download is removed.
            temp.delete();
        }
    }

    /**
     * The callback runs on the UI thread and gets null when the download or decode fails. Only a
     * successful result is stored in memCache under key.
     */
    void loadImage(String key, String path, boolean http, int maxWidth, int maxHeight, Utilities.Callback<BitmapDrawable> onLoaded) {
        imageLoadQueue.postRunnable(() -> {
            // For http the path is the URL. Its cache file has no extension, so it matches a
            // loadHttpFile download only when that call passed none.
            File file = http ? getHttpFilePath(path, null) : new File(path);
            Bitmap bitmap = null;
            if (!http || downloadHttpFile(path, file)) {
                bitmap = loadBitmap(file.getAbsolutePath(), null, maxWidth, maxHeight, false);
            }
            BitmapDrawable drawable = bitmap == null ? null : new BitmapDrawable(ApplicationLoader.applicationContext.getResources(), bitmap);
            AndroidUtilities.runOnUIThread(() -> {
                if (drawable != null) {
                    memCache.put(key, drawable);
                }
                onLoaded.run(drawable);
            });
        });
    }

    BitmapDrawable getFromMemCache(String key) {
        return memCache.get(key);
    }

    public void replaceImageInCache(String oldKey, String newKey, ImageLocation newLocation, boolean post) {
        // Iterating a snapshot lets entries be moved inside the loop.
        for (String key : memCache.snapshot().keySet()) {
            // Matching keys keep their suffix: with oldKey a and newKey b, a@100_100 becomes
            // b@100_100.
            if (key.equals(oldKey) || key.startsWith(oldKey + "@")) {
                memCache.put(newKey + key.substring(oldKey.length()), memCache.remove(key));
            }
        }
    }

    /**
     * Decodes in two passes: bounds first, then with a power-of-two inSampleSize. A matrix then
     * removes the remaining scale and applies EXIF rotation. useMaxScale fits both sides inside
     * the box; otherwise only the smaller ratio is met, so one side may stay larger. Any
     * Throwable, including running out of memory, is logged and gives null.
     */
    public static Bitmap loadBitmap(String path, Uri uri, float maxWidth, float maxHeight, boolean useMaxScale) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(path, uri, options);
            // Zero or negative bounds mean the data could not be decoded as an image.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            float scaleW = options.outWidth / maxWidth;
            float scaleH = options.outHeight / maxHeight;
            float scale = useMaxScale ? Math.max(scaleW, scaleH) : Math.min(scaleW, scaleH);
            int sample = 1;
            // This picks the largest power of two not above scale. 4000x3000 into 1000x1000 with
            // the smaller ratio gives scale 3 and sample 2; with the larger ratio it gives scale 4
            // and sample 4.
            while (sample * 2 <= scale) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            Bitmap bitmap = decode(path, uri, options);
            if (bitmap == null) {
                return null;
            }
            Matrix matrix = new Matrix();
            // Continuing that example, 3 / 2 leaves 1.5, so the 2000x1500 decode is shrunk to
            // about 1333x1000. When the rest is 1 or less, nothing is enlarged.
            float rest = scale / sample;
            if (rest > 1f) {
                matrix.postScale(1f / rest, 1f / rest);
            }
            // EXIF is read only for file paths. A URI source keeps its stored orientation, and
            // flipped or transposed orientations also get no rotation.
            if (path != null) {
                int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                matrix.postRotate(orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
            }
            if (!matrix.isIdentity()) {
                Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap may return the source itself, and that one must not be recycled.
                if (transformed != bitmap) {
                    bitmap.recycle();
                }
                bitmap = transformed;
            }
            return bitmap;
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * Each call opens a new stream from the URI, because a stream consumed by the bounds pass
     * cannot be decoded again. A non-null path wins over the URI.
     */
    private static Bitmap decode(String path, Uri uri, BitmapFactory.Options options) throws Exception {
        if (path != null) {
            return BitmapFactory.decodeFile(path, options);
        }
        try (InputStream stream = ApplicationLoader.applicationContext.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream, null, options);
        }
    }

    // Scales the bitmap down to maxSide, saves it as a JPEG in the account's cache and returns its photo size.
    public static TLRPC.PhotoSize scaleAndSaveImage(int account, Bitmap bitmap, int maxSide, String type, int quality, TLRPC.FileLocation location) {
        // 2000x1000 with maxSide 800 gives scale 0.4 and 800x400. A 600x300 bitmap keeps scale 1
        // and is written unchanged, never enlarged. For 4000x1, the minimum of 1 gives 800x1.
        float scale = Math.min(1f, maxSide / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
        size.type = type;
        size.w = w;
        size.h = h;
        size.location = location;
        // The location must be filled before getPathToAttach, which names the cache file from
        // volume_id and local_id. local_id is random and non-negative.
        location.volume_id = Integer.MIN_VALUE;
        location.dc_id = Integer.MIN_VALUE;
        location.local_id = Utilities.random.nextInt(Integer.MAX_VALUE);
        File file = FileLoader.getInstance(account).getPathToAttach(size, true);
        Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap, w, h, true) : bitmap;
        try (FileOutputStream out = new FileOutputStream(file)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
        // Records the bytes actually written; a failed write returned null above.
        size.size = (int) file.length();
        return size;
    }

    /**
     * Inflates the whole file into memory and decodes it as UTF-8. A corrupt or missing file is
     * logged and gives null.
     */
    public static String decompressGzip(File file) {
        try (InputStream input = new GZIPInputStream(new FileInputStream(file))) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }
}

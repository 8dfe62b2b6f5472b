/*
 * Shows one image in a frame: it gets the image address from a Source, downloads it through
 * ImageLoader when its scheme matches one of two remote schemes, then decodes a downsampled bitmap
 * on a background queue and sizes the frame to the bitmap's aspect ratio. onPreDraw drives the
 * flow. On every frame it checks the account, polls any pending download, and calls load while the
 * view is visible or drops the bitmap once it is not. Download results also arrive through
 * NotificationCenter, observed only while attached. A generation counter, bumped on detach or
 * account change, lets every queued callback check that its work is still wanted before it touches
 * the view.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;

final class GatCollectImageView extends FrameLayout implements ViewTreeObserver.OnPreDrawListener, NotificationCenter.NotificationCenterDelegate {

    /**
     * Downloaded files that are empty or larger than this count as failures before any decoding
     * starts.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Limit on the width times height read from the image header: 16,777,216 pixels, so 4096 by
     * 4096 passes and 4097 by 4096 is rejected.
     */
    private static final long MAX_PIXELS = 16L * 1024 * 1024;

    /**
     * Supplies the image address asynchronously; load treats a null or empty result as failure.
     */
    interface Source {
        void load(Utilities.Callback<String> callback);
    }

    /**
     * One static queue serves every instance, so decodes run one at a time off the UI thread.
     */
    private static final DispatchQueue queue = new DispatchQueue(StringDecoder._se_v1("").intern());

    private final Source source;
    /**
     * The account and user captured at construction; isCurrentAccount compares against both, so a
     * view built for one login stops loading after a switch.
     */
    private final int currentAccount = UserConfig.selectedAccount;
    private final long currentUserId = UserConfig.getInstance(currentAccount).getClientUserId();
    private final ImageView image;
    private final TextView status;
    private final Rect visible = new Rect();

    /**
     * The downloaded file; when it is set, decodeImage reads from it instead of from the URL.
     */
    private File httpFile;
    // Bumped whenever pending work must be discarded (detach, account switch).
    private volatile int generation;
    /**
     * Set only while a download started by decode is in flight; cleared on completion, failure or
     * detach.
     */
    private String pendingUrl;
    /**
     * The address returned by the source, kept so retries and later decodes do not ask the source
     * again.
     */
    private String value;
    private boolean attached;
    private boolean loading;
    private boolean failed;
    private boolean decoded;

    GatCollectImageView(Context context, Source source) {
        super(context);
        this.source = source;
        setMinimumHeight(AndroidUtilities.dp(120));

        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(StringDecoder._se_v1("").intern());
        addView(image, new LayoutParams(-1, -1));

        status = new TextView(context);
        status.setGravity(Gravity.CENTER);
        status.setTextSize(14);
        status.setTextColor(0xff555555);
        status.setText(StringDecoder._se_v1("").intern());
        addView(status, new LayoutParams(-1, -1));
        // Clearing failed lets load retry, but the tap still does nothing while the view is
        // detached, loading, already decoded or not yet measured.
        status.setOnClickListener(v -> {
            failed = false;
            load();
        });
    }

    private void load() {
        // Zero width means the view is not laid out yet, and the decode target width depends on
        // it.
        if (!attached || !isCurrentAccount() || loading || failed || decoded || getWidth() == 0) {
            return;
        }
        loading = true;
        status.setText(StringDecoder._se_v1("").intern());
        status.setVisibility(View.VISIBLE);

        // Snapshot of the generation, so later callbacks can tell whether the view was detached or
        // reset in between.
        int request = generation;
        if (value != null) {
            decode(value, request);
            return;
        }
        source.load(url -> {
            // A result that arrives after detach, an account change or a reset is dropped.
            if (!attached || !isCurrentAccount() || generation != request) {
                return;
            }
            if (url == null || url.isEmpty()) {
                fail();
                return;
            }
            value = url;
            decode(url, request);
        });
    }

    private void decode(String url, int request) {
        Uri uri = Uri.parse(url);
        // For the two remote schemes the bytes must come from a local download; any other URL is
        // read directly by decodeImage.
        if (StringDecoder._se_v1("").intern().equals(uri.getScheme()) || StringDecoder._se_v1("").intern().equals(uri.getScheme())) {
            File file = httpFile;
            String extension = StringDecoder._se_v1("").intern();
            // Reuse the cached file only if it still exists; otherwise take the path ImageLoader
            // uses for this URL.
            if (file == null || !file.isFile()) {
                httpFile = ImageLoader.getHttpFilePath(url, extension);
            }
            if (!httpFile.isFile()) {
                // Download first; decoding resumes from the notification or onPreDraw.
                pendingUrl = url;
                ImageLoader.getInstance().loadHttpFile(url, extension, currentAccount);
                return;
            }
            if (httpFile.length() <= 0 || httpFile.length() > MAX_BYTES) {
                fail();
                return;
            }
        }

        // Captured for the background task; stream() opens the URL itself when this is null.
        File file = httpFile;
        // The target width is clamped to 320..1080 px: a 200 px wide view decodes for 320 and a
        // 1440 px view for 1080.
        int width = Math.min(1080, Math.max(320, getWidth()));
        queue.postRunnable(() -> {
            // Skip the decode if the view was reset while this task waited in the queue.
            if (generation != request) {
                return;
            }
            Bitmap bitmap = decodeImage(url, width, file);
            AndroidUtilities.runOnUIThread(() -> {
                // A bitmap that arrives too late is recycled at once, since nothing will display
                // it.
                if (!attached || !isCurrentAccount() || generation != request) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    return;
                }
                loading = false;
                if (bitmap == null) {
                    fail();
                    return;
                }
                decoded = true;
                // The height follows the bitmap's aspect ratio with a 48 dp floor: a 1000x500
                // bitmap in a 720 px wide view gives 360 px.
                getLayoutParams().height = Math.max(AndroidUtilities.dp(48), Math.round(getWidth() * (float) bitmap.getHeight() / bitmap.getWidth()));
                image.setImageBitmap(bitmap);
                status.setVisibility(View.GONE);
                requestLayout();
            });
        });
    }

    /**
     * Returns null on any exception or out-of-memory error, on a missing header size, or when the
     * pixel count exceeds MAX_PIXELS. The stream is opened twice, once to read the bounds and once
     * to read the pixels.
     */
    private static Bitmap decodeImage(String url, int width, File file) {
        try {
            byte[] data = null;
            if (url.startsWith(StringDecoder._se_v1("").intern()) && url.contains(StringDecoder._se_v1("").intern())) {
                // Inline data is the Base64 text after the first comma; it is decoded once here so
                // both passes read the same bytes.
                data = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream input = stream(url, data, file)) {
                BitmapFactory.decodeStream(input, null, options);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0 || options.outWidth * (long) options.outHeight > MAX_PIXELS) {
                return null;
            }
            // Downsample by powers of two while the result stays at least the target width.
            options.inSampleSize = 1;
            // For a 4000 px wide image and a 1080 px target: 4000/2 = 2000 is at least 1080, so
            // the size becomes 2; 4000/4 = 1000 falls short, so the loop stops with a 2000 px
            // bitmap.
            while (options.outWidth / (options.inSampleSize * 2) >= width) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream input = stream(url, data, file)) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        }
    }

    /**
     * Picks the input in this order: inline bytes, then the downloaded file, then a content
     * resolver stream for one accepted scheme only. Any other URL throws, and decodeImage turns
     * that into null.
     */
    private static InputStream stream(String url, byte[] data, File file) throws Exception {
        if (data != null) {
            return new ByteArrayInputStream(data);
        }
        if (file != null) {
            return new FileInputStream(file);
        }
        Uri uri = Uri.parse(url);
        if (!StringDecoder._se_v1("").intern().equals(uri.getScheme())) {
            throw new IllegalArgumentException();
        }
        return ApplicationLoader.applicationContext.getContentResolver().openInputStream(uri);
    }

    /**
     * failed stays set, so load stays blocked until the status text is tapped.
     */
    private void fail() {
        loading = false;
        failed = true;
        status.setText(StringDecoder._se_v1("").intern());
        status.setVisibility(View.VISIBLE);
    }

    /**
     * Both the selected account slot and the user logged into it must match the values captured at
     * construction.
     */
    private boolean isCurrentAccount() {
        return UserConfig.selectedAccount == currentAccount && UserConfig.getInstance(currentAccount).getClientUserId() == currentUserId;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Every instance observing this account receives every download event, so events are
        // filtered by account and by matching args[0] against the pending URL.
        if (!attached || !isCurrentAccount() || account != currentAccount || pendingUrl == null || args.length == 0 || !pendingUrl.equals(args[0])) {
            return;
        }
        pendingUrl = null;
        if (id == NotificationCenter.httpFileDidLoad && args.length > 1 && args[1] instanceof String) {
            // args[1] carries the local path of the finished download.
            httpFile = new File((String) args[1]);
            decode(value, generation);
        } else if (id == NotificationCenter.httpFileDidFailedLoad) {
            fail();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Observers are registered on the captured account, matching the removal in
        // onDetachedFromWindow.
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.httpFileDidLoad);
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.httpFileDidFailedLoad);
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        // Bumping the generation invalidates any pending source callback, queued decode or UI
        // posting.
        generation++;
        loading = false;
        // Clearing the drawable and decoded lets the image decode again on reattach; value and
        // httpFile stay cached.
        image.setImageDrawable(null);
        decoded = false;
        pendingUrl = null;
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.httpFileDidLoad);
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.httpFileDidFailedLoad);
        getViewTreeObserver().removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onPreDraw() {
        if (!isCurrentAccount()) {
            // On an account change, pending work is invalidated and the image dropped; load also
            // refuses to run while the account differs.
            generation++;
            decoded = false;
            loading = false;
            image.setImageDrawable(null);
            return true;
        }
        // Polls the download as a fallback to the notification: a file on disk resumes decoding,
        // and a download that stopped without leaving a file counts as failure.
        if (loading && pendingUrl != null) {
            File file = ImageLoader.getHttpFilePath(pendingUrl, StringDecoder._se_v1("").intern());
            if (file.isFile()) {
                pendingUrl = null;
                httpFile = file;
                decode(value, generation);
            } else if (!ImageLoader.getInstance().isLoadingHttpFile(pendingUrl)) {
                pendingUrl = null;
                fail();
            }
        }
        // Decode only while on screen; release the bitmap once scrolled away.
        if (getLocalVisibleRect(visible)) {
            load();
        } else if (decoded) {
            image.setImageDrawable(null);
            decoded = false;
        }
        // Always returns true, so drawing is never cancelled.
        return true;
    }
}

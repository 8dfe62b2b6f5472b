/*
 * Plays a video file as a drawable by pulling single frames with MediaMetadataRetriever rather
 * than a streaming decoder. The constructor reads width, height and duration once from a
 * short-lived retriever. decodeNextFrame grabs the frame at positionMs on the global background
 * queue and hands it back to the UI thread. There it advances the position by a fixed step and,
 * while running, schedules itself again. A second, long-lived retriever is created lazily on the
 * background queue and released whenever the loop ends, whether stop() or the loop itself ends it.
 */
package org.telegram.ui.Components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;

import java.io.File;

public class AnimatedFileDrawable extends Drawable implements Animatable {
    /**
     * Step used both for playback time and for the delay between frames, so 40 ms of video passes
     * per 40 ms tick, about 25 frames per second.
     */
    private static final long FRAME_INTERVAL_MS = 40;

    private final File file;
    private final boolean preview;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int width;
    private final int height;
    private final long durationMs;
    /**
     * Held as a single Runnable instance so stop() can cancel exactly the delayed callback the
     * loop posted.
     */
    private final Runnable nextFrame = this::decodeNextFrame;
    /**
     * Null while idle; created on the background queue and handed off for release when the loop
     * stops.
     */
    private MediaMetadataRetriever retriever;
    private long positionMs;
    private Bitmap frame;
    private boolean running;
    /**
     * Prevents overlapping frame requests; set before the background job is posted and cleared on
     * the UI thread when its result arrives.
     */
    private boolean decoding;

    public AnimatedFileDrawable(File file, boolean createDecoder, long streamFileSize, int streamLoadingPriority, TLRPC.Document document, ImageLocation location, Object parentObject, long seekTo, int currentAccount, boolean preview, BitmapFactory.Options options) {
        this.file = file;
        this.preview = preview;
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        try {
            // If setDataSource throws, the finally block still releases the retriever and the
            // exception propagates out of the constructor.
            metadata.setDataSource(file.getAbsolutePath());
            width = parse(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = parse(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            durationMs = parse(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            release(metadata);
        }
        // seekTo is taken as milliseconds, the same unit as positionMs.
        positionMs = seekTo;
        // Requests one frame right away so there is something to draw before start(); because
        // running is still false, the loop then stops and releases its retriever.
        if (createDecoder) {
            decodeNextFrame();
        }
    }

    /**
     * Missing or non-numeric metadata becomes 0. For width and height that means no intrinsic size
     * (-1); for duration it means no looping.
     */
    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Release failures are logged and swallowed, so cleanup never throws out of a finally block or
     * a background job.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private void decodeNextFrame() {
        if (decoding) {
            return;
        }
        decoding = true;
        // The background job works on this snapshot, and the next position is computed from it
        // rather than from the field.
        long at = positionMs;
        Utilities.globalQueue.postRunnable(() -> {
            Bitmap bitmap = null;
            try {
                if (retriever == null) {
                    retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(file.getAbsolutePath());
                }
                // getFrameAtTime takes microseconds, hence the multiplication. OPTION_CLOSEST asks
                // for the frame nearest the timestamp rather than the nearest key frame.
                bitmap = retriever.getFrameAtTime(at * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
            } catch (Exception e) {
                FileLog.e(e);
            }
            Bitmap decoded = bitmap;
            // All field updates and the invalidation happen back on the UI thread.
            AndroidUtilities.runOnUIThread(() -> {
                decoding = false;
                if (decoded != null) {
                    frame = decoded;
                    invalidateSelf();
                }
                // Wraps at the end of the file: with a 1000 ms duration, 980 advances to 1020 %
                // 1000 = 20. With no known duration the position stays 0.
                positionMs = durationMs > 0 ? (at + FRAME_INTERVAL_MS) % durationMs : 0;
                // Previews and files without a duration never loop. They show one frame and then
                // give up the retriever.
                if (running && !preview && durationMs > 0) {
                    AndroidUtilities.runOnUIThread(nextFrame, FRAME_INTERVAL_MS);
                } else if (retriever != null) {
                    MediaMetadataRetriever old = retriever;
                    retriever = null;
                    // The release itself runs on the background queue, off the UI thread.
                    Utilities.globalQueue.postRunnable(() -> release(old));
                }
            });
        });
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            decodeNextFrame();
        }
    }

    @Override
    public void stop() {
        running = false;
        // Removes a pending next-frame callback. A decode already in flight finishes, sees running
        // is false and releases the retriever itself.
        AndroidUtilities.cancelRunOnUIThread(nextFrame);
        // While a decode is in flight the retriever is left for that job to release.
        if (!decoding && retriever != null) {
            MediaMetadataRetriever old = retriever;
            retriever = null;
            Utilities.globalQueue.postRunnable(() -> release(old));
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 is the Drawable convention for having no intrinsic size.
        return width > 0 ? width : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return height > 0 ? height : -1;
    }

    @Override
    public void draw(Canvas canvas) {
        if (frame != null) {
            // The latest frame is stretched to the bounds without keeping its aspect ratio;
            // nothing is drawn before the first frame arrives.
            canvas.drawBitmap(frame, null, getBounds(), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

/*
 * Holds one image for a view. It turns a path or ImageLocation into a string key, shows a
 * memory-cached drawable at once or asks the image loader to decode the file, and draws the result
 * clipped and centred in coordinates the caller sets. currentKey is the shared guard: each load
 * overwrites it, and an asynchronous result is applied only while its key still matches, so late
 * results for earlier requests are dropped. The receiver registers itself as the drawable's
 * callback, forwarding redraws and scheduling to the parent view, and starts or stops animatable
 * drawables as it is attached or detached. Nothing is drawn until setImageCoords gives a positive
 * size.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.tgnet.TLObject;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageReceiver implements Drawable.Callback {

    public interface ImageReceiverDelegate {
        void didSetImage(ImageReceiver imageReceiver, boolean set, boolean thumb, boolean memCache);
    }

    /**
     * Takes the first two digit runs of a filter such as 50_50 or 100x60 as the decode width and
     * height in dp, e.g. 50_50 gives dp(50) by dp(50).
     */
    private static final Pattern FILTER_SIZE = Pattern.compile("(\\d+)\\D+(\\d+)");

    private final View parentView;
    /**
     * Defaults to the globally selected account; set it before loading so ImageLocation.getFile
     * resolves paths for the right account.
     */
    private int currentAccount = UserConfig.selectedAccount;
    private ImageReceiverDelegate delegate;
    private Drawable currentDrawable;
    /**
     * Drawn only while currentDrawable is null, that is while a load is pending or after it
     * produced nothing.
     */
    private Drawable placeholder;
    private String currentKey;
    private int roundRadius;
    private boolean aspectFit;
    private boolean allowStartAnimation = true;
    private boolean attached;
    private float imageX, imageY, imageW, imageH;
    private final RectF rect = new RectF();
    private final Path clipPath = new Path();

    public ImageReceiver(View view) {
        parentView = view;
    }

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    public void setDelegate(ImageReceiverDelegate delegate) {
        this.delegate = delegate;
    }

    public void setRoundRadius(int radius) {
        roundRadius = radius;
        invalidate();
    }

    public void setAspectFit(boolean value) {
        aspectFit = value;
        invalidate();
    }

    public void setAllowStartAnimation(boolean value) {
        allowStartAnimation = value;
    }

    public void setImageCoords(float x, float y, float width, float height) {
        imageX = x;
        imageY = y;
        imageW = width;
        imageH = height;
    }

    /**
     * Uses the small-photo location; with no photo the location is null, and setImage then shows
     * avatarDrawable directly.
     */
    public void setForUserOrChat(TLObject object, Drawable avatarDrawable) {
        setImage(ImageLocation.getForUserOrChat(object, ImageLocation.TYPE_SMALL), null, avatarDrawable, null, object, 0);
    }

    public void setImage(String path, String filter, Drawable thumb) {
        if (path == null || path.isEmpty()) {
            setImageBitmap(thumb);
            return;
        }
        // Remote URLs are keyed by the URL alone. Local paths append the file's modification time,
        // so a file rewritten at the same path gets a new key instead of a stale cached bitmap.
        boolean http = path.startsWith("http://") || path.startsWith("https://");
        load(http ? path : path + "_" + new File(path).lastModified(), path, http, filter, thumb, false);
    }

    public void setImage(ImageLocation location, String filter, Drawable thumb, String ext, Object parentObject, int cacheType) {
        setImage(location, filter, null, null, thumb, ext, 0, cacheType, parentObject);
    }

    public void setImage(ImageLocation mediaLocation, String mediaFilter, ImageLocation thumbLocation, String thumbFilter, Drawable thumb, String ext, long size, int cacheType, Object parentObject) {
        if (mediaLocation == null) {
            setImageBitmap(thumb);
            return;
        }
        File file = mediaLocation.getFile(currentAccount);
        // The thumbnail is loaded only when the full media file is absent and the thumbnail file
        // exists; otherwise the media path is loaded even if that file does not exist yet.
        if (!file.exists() && thumbLocation != null && thumbLocation.getFile(currentAccount).exists()) {
            load(thumbLocation.getKey(), thumbLocation.getFile(currentAccount).getAbsolutePath(), false, thumbFilter, thumb, true);
        } else {
            load(mediaLocation.getKey(), file.getAbsolutePath(), false, mediaFilter, thumb, false);
        }
    }

    private void load(String baseKey, String path, boolean http, String filter, Drawable thumb, boolean isThumb) {
        // The filter is part of the key, so one file decoded at two sizes is cached and matched
        // separately, e.g. key 5_42 with filter 50_50 becomes 5_42@50_50.
        String key = filter == null || filter.isEmpty() ? baseKey : baseKey + "@" + filter;
        // Repeating a request whose drawable is already shown does nothing; if the drawable is
        // still null the load runs again.
        if (key.equals(currentKey) && currentDrawable != null) {
            return;
        }
        placeholder = thumb;
        currentKey = key;
        BitmapDrawable cached = ImageLoader.getInstance().getFromMemCache(key);
        if (cached != null) {
            setDrawable(cached, isThumb, true);
            return;
        }
        // Clears the previous image so the placeholder shows while decoding.
        setDrawable(null, false, false);
        // Without a size in the filter, both decode sides default to the longer screen side, or to
        // 1280 when the display size is still 0.
        int maxSide = Math.max(AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y);
        int width = maxSide > 0 ? maxSide : 1280;
        int height = width;
        Matcher matcher = filter == null ? null : FILTER_SIZE.matcher(filter);
        if (matcher != null && matcher.find()) {
            width = AndroidUtilities.dp(Integer.parseInt(matcher.group(1)));
            height = AndroidUtilities.dp(Integer.parseInt(matcher.group(2)));
        }
        ImageLoader.getInstance().loadImage(key, path, http, width, height, drawable -> {
            if (key.equals(currentKey) && drawable != null) {
                setDrawable(drawable, isThumb, false);
            }
        });
    }

    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap == null ? null : new BitmapDrawable(ApplicationLoader.applicationContext.getResources(), bitmap));
    }

    /**
     * Clearing the key here means any pending load result no longer matches and cannot replace
     * this image.
     */
    public void setImageBitmap(Drawable drawable) {
        currentKey = null;
        placeholder = null;
        setDrawable(drawable, false, false);
    }

    /**
     * Returns early for the same instance, so the delegate is notified and animation started only
     * on a real change.
     */
    private void setDrawable(Drawable drawable, boolean thumb, boolean memCache) {
        if (currentDrawable == drawable) {
            return;
        }
        // The old drawable is detached and stopped first so it no longer invalidates this view or
        // keeps animating.
        if (currentDrawable != null) {
            currentDrawable.setCallback(null);
            if (currentDrawable instanceof Animatable) {
                ((Animatable) currentDrawable).stop();
            }
        }
        currentDrawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            // Starts animation only when allowed and attached; otherwise onAttachedToWindow starts
            // it later.
            if (allowStartAnimation && attached && drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
            // The delegate hears only about non-null images, with memCache true when the image
            // came straight from the memory cache.
            if (delegate != null) {
                delegate.didSetImage(this, true, thumb, memCache);
            }
        }
        invalidate();
    }

    public void clearImage() {
        currentKey = null;
        placeholder = null;
        setDrawable(null, false, false);
    }

    public Bitmap getBitmap() {
        return currentDrawable instanceof BitmapDrawable ? ((BitmapDrawable) currentDrawable).getBitmap() : null;
    }

    public int getBitmapWidth() {
        return currentDrawable == null ? 0 : currentDrawable.getIntrinsicWidth();
    }

    public int getBitmapHeight() {
        return currentDrawable == null ? 0 : currentDrawable.getIntrinsicHeight();
    }

    public void onAttachedToWindow() {
        attached = true;
        if (allowStartAnimation && currentDrawable instanceof Animatable) {
            ((Animatable) currentDrawable).start();
        }
    }

    public void onDetachedFromWindow() {
        attached = false;
        if (currentDrawable instanceof Animatable) {
            ((Animatable) currentDrawable).stop();
        }
    }

    public void draw(Canvas canvas) {
        Drawable drawable = currentDrawable != null ? currentDrawable : placeholder;
        // Nothing is drawn without a drawable or placeholder, or when the width or height is zero
        // or negative.
        if (drawable == null || imageW <= 0 || imageH <= 0) {
            return;
        }
        canvas.save();
        rect.set(imageX, imageY, imageX + imageW, imageY + imageH);
        // A positive radius clips to a rounded rectangle. The save and restore around drawing keep
        // the clip from affecting the rest of the canvas.
        if (roundRadius > 0) {
            clipPath.reset();
            clipPath.addRoundRect(rect, roundRadius, roundRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        } else {
            canvas.clipRect(rect);
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width > 0 && height > 0) {
            // Aspect-fit uses the smaller ratio so the whole image fits; otherwise the larger
            // ratio fills the area and the clip crops the overflow. Example: a 200x100 image in a
            // 100x100 area scales by 0.5 to 100x50 when fitting, or by 1.0 to 200x100 cropped when
            // filling, centred either way.
            float scale = aspectFit ? Math.min(imageW / width, imageH / height) : Math.max(imageW / width, imageH / height);
            float w = width * scale;
            float h = height * scale;
            drawable.setBounds(Math.round(rect.centerX() - w / 2), Math.round(rect.centerY() - h / 2), Math.round(rect.centerX() + w / 2), Math.round(rect.centerY() + h / 2));
        } else {
            // Drawables with no intrinsic size, such as plain colours, are stretched over the
            // whole area.
            drawable.setBounds(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
        }
        drawable.draw(canvas);
        canvas.restore();
    }

    private void invalidate() {
        if (parentView != null) {
            parentView.invalidate();
        }
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidate();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (parentView != null) {
            // Converts the absolute uptime in when into a delay from now, which is what
            // postDelayed takes.
            parentView.postDelayed(what, when - android.os.SystemClock.uptimeMillis());
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        if (parentView != null) {
            parentView.removeCallbacks(what);
        }
    }
}

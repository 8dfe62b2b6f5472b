/*
 * A plain View that hands all image loading and drawing to an ImageReceiver bound to it. Setters
 * forward straight to the receiver, and attach and detach events are passed on to keep its state
 * in step with the view. Each onDraw sets the receiver's area to the padded content box and then
 * draws it.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.tgnet.TLObject;

public class BackupImageView extends View {
    /**
     * Created once with this view as its owner and kept for the view's lifetime. Callers can reach
     * it through getImageReceiver for settings not exposed here.
     */
    private final ImageReceiver imageReceiver;

    public BackupImageView(Context context) {
        super(context);
        imageReceiver = new ImageReceiver(this);
    }

    public ImageReceiver getImageReceiver() {
        return imageReceiver;
    }

    public void setRoundRadius(int radius) {
        imageReceiver.setRoundRadius(radius);
    }

    public void setAspectFit(boolean value) {
        imageReceiver.setAspectFit(value);
    }

    public void setForUserOrChat(TLObject object, AvatarDrawable avatarDrawable) {
        imageReceiver.setForUserOrChat(object, avatarDrawable);
    }

    public void setImage(String path, String filter, Drawable thumb) {
        imageReceiver.setImage(path, filter, thumb);
    }

    public void setImage(ImageLocation location, String filter, Drawable thumb, Object parentObject) {
        imageReceiver.setImage(location, filter, thumb, null, parentObject, 0);
    }

    public void setImage(ImageLocation mediaLocation, String mediaFilter, ImageLocation thumbLocation, String thumbFilter, Drawable thumb, String ext, long size, int cacheType, Object parentObject) {
        imageReceiver.setImage(mediaLocation, mediaFilter, thumbLocation, thumbFilter, thumb, ext, size, cacheType, parentObject);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageReceiver.setImageBitmap(bitmap);
    }

    public void setImageDrawable(Drawable drawable) {
        imageReceiver.setImageBitmap(drawable);
    }

    public void setImageResource(int resId) {
        // Resolves the resource through the view's context, so that context's theme applies.
        imageReceiver.setImageBitmap(getContext().getDrawable(resId));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        imageReceiver.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        imageReceiver.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Coordinates are recomputed on every draw, so size or padding changes take effect without
        // extra bookkeeping, and the image stays inside the padding.
        imageReceiver.setImageCoords(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        imageReceiver.draw(canvas);
    }
}

/*
 * Shows an image in a full-size frame with pinch zoom, double-tap zoom, panning and a round close
 * control in the top-right corner. Every touch outside the close control is intercepted and fed to
 * a scale detector and a gesture detector, which update the shared zoom and pan fields.
 * applyTransform then clamps the pan and writes zoom and pan to the image's scale and translation.
 * A change in viewport size or image height resets the zoom. showDraw renders a draw-card payload
 * to a bitmap at three times its dp size, shows it in a fullscreen dialog, and recycles the bitmap
 * when the dialog is dismissed or fails to show.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import apkmanager.stringen.decode.H2725822d;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;

final class GatAssistantImagePreview extends FrameLayout {
    /**
     * When true, the measured image height is capped to the height offered by the parent; only the
     * bitmap constructor sets it.
     */
    private boolean fitToViewport;
    /**
     * Last seen viewport size and image height; onLayout resets the zoom when any of them differs.
     */
    private int imageHeight, viewportWidth, viewportHeight;
    /**
     * Set once a gesture has used more than one pointer and cleared on the next ACTION_DOWN, so
     * taps, long presses and pans are ignored for the rest of a pinch gesture.
     */
    private boolean multiTouch;
    /**
     * Reused on every intercept check to avoid allocating a Rect per event.
     */
    private final Rect closeBounds = new Rect();
    private final TextView closeButton;
    private final BackupImageView image;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scales;
    /**
     * panX and panY are the on-screen position of the scaled image's top-left corner; zoomAt keeps
     * zoom between 1 and 4.
     */
    private float panX, panY, zoom = 1f;

    /**
     * Used by showDraw: no URL to load and a no-op long-press action, with fitToViewport on so a
     * tall bitmap fits the screen.
     */
    private GatAssistantImagePreview(Context context, Bitmap bitmap) {
        this(context, null, () -> {});
        fitToViewport = true;
        image.setImageBitmap(bitmap);
        closeButton.setText(H2725822d._se_v1("").intern());
        closeButton.setTextSize(16);
    }

    GatAssistantImagePreview(Context context, String imageUrl, Runnable openChat) {
        super(context);
        setTag(H2725822d._se_v1("").intern());
        // Measures to the full offered width and a height from the loaded bitmap's aspect ratio,
        // e.g. width 1080 and an 800x1200 bitmap give 1080*1200/800 = 1620; before a bitmap is
        // loaded the view is square.
        image = new BackupImageView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int bitmapWidth = getImageReceiver().getBitmapWidth();
                int bitmapHeight = getImageReceiver().getBitmapHeight();
                int height = bitmapWidth > 0 && bitmapHeight > 0
                        ? Math.max(1, (int) Math.round(width * (double) bitmapHeight / bitmapWidth)) : width;
                // With fitToViewport and a bounded height spec, the height is capped, e.g. 1620
                // becomes 1500 in a 1500-pixel viewport; aspect-fit keeps the picture's
                // proportions inside the shorter view.
                if (fitToViewport && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
                    height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                setMeasuredDimension(width, height);
            }
        };
        image.setTag(H2725822d._se_v1("").intern());
        image.setContentDescription(H2725822d._se_v1("").intern());
        // A top-left pivot makes the translation equal the scaled image's corner position, which
        // zoomAt, applyTransform and insideImage all assume.
        image.setPivotX(0);
        image.setPivotY(0);
        image.getImageReceiver().setAspectFit(true);
        // Once the full image (not a thumbnail) is set, a posted relayout lets onMeasure use the
        // real bitmap size, and onLayout then sees the new height and resets the zoom.
        image.getImageReceiver().setDelegate((imageReceiver, set, thumb, memory) -> {
            if (set && !thumb) image.post(image::requestLayout);
        });
        scales = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's scale factor is relative to the previous event, so it is
                // multiplied onto the current zoom.
                zoomAt(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // Quick scale is off so a double tap is handled only by onDoubleTap.
        scales.setQuickScaleEnabled(false);

        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Returning true on down is what makes the gesture detector deliver the scroll,
                // tap and long-press callbacks that follow.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (!multiTouch && insideImage(event)) {
                    // Toggles: when zoomed in, return to 1x; at 1x, zoom to 3x with the tapped
                    // point kept in place.
                    if (zoom > 1f) resetZoom();
                    else zoomAt(3f, event.getX(), event.getY());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                // Runs the image's long-click listener, which calls openChat.
                if (!multiTouch && insideImage(event)) image.performLongClick();
            }

            @Override
            public boolean onScroll(MotionEvent first, MotionEvent second, float dx, float dy) {
                // Panning is skipped while a pinch is in progress; dx and dy are the distance
                // scrolled, so subtracting them moves the image with the finger.
                if (!multiTouch && !scales.isInProgress()) {
                    panX -= dx;
                    panY -= dy;
                    applyTransform();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // A single tap anywhere, inside the image or not, fires this view's click
                // listener, which in showDraw dismisses the dialog.
                if (!multiTouch) performClick();
                return true;
            }
        });
        image.setOnLongClickListener(view -> {
            openChat.run();
            return true;
        });
        // Full width and wrap-content height, so onMeasure receives an exact width to derive the
        // height from.
        addView(image, new LayoutParams(-1, -2));
        if (imageUrl != null) image.setImage(imageUrl, null, new ColorDrawable(Color.TRANSPARENT));

        closeButton = new TextView(context);
        closeButton.setText(H2725822d._se_v1("").intern());
        closeButton.setTextSize(26);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setIncludeFontPadding(false);
        closeButton.setContentDescription(H2725822d._se_v1("").intern());
        closeButton.setTag(H2725822d._se_v1("").intern());
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0xaa000000);
        closeButton.setBackground(background);
        // Routes to the preview's own performClick so the close control and a single tap share one
        // click listener.
        closeButton.setOnClickListener(view -> performClick());
        LayoutParams closeParams = new LayoutParams(AndroidUtilities.dp(44), AndroidUtilities.dp(44),
                Gravity.TOP | Gravity.RIGHT);
        closeParams.topMargin = AndroidUtilities.dp(12);
        closeParams.rightMargin = AndroidUtilities.dp(12);
        addView(closeButton, closeParams);
    }

    /**
     * Hit test against the scaled, translated image, e.g. panX 0, width 1080 and zoom 2 accept x
     * from 0 to 2160.
     */
    private boolean insideImage(MotionEvent event) {
        return event.getX() >= panX && event.getX() <= panX + image.getWidth() * zoom
                && event.getY() >= panY && event.getY() <= panY + image.getHeight() * zoom;
    }

    static void showDraw(BaseFragment fragment, JSONObject payload) {
        // Without an activity nothing is shown and no bitmap is created.
        if (fragment.getParentActivity() == null) return;
        Activity activity = fragment.getParentActivity();
        View sourceCard = GatAssistantDrawCard.create(activity, 1f, payload, "", false);
        // Renders at three times the card's dp width, e.g. 300 dp gives 900 pixels.
        int scale = 3;
        int width = Math.round(GatAssistantDrawCard.widthDp(payload) * scale);
        // Height keeps the card's ratio, e.g. 900*200/300 = 600 for a 300x200 dp card.
        int height = Math.round(width * GatAssistantDrawCard.heightDp(payload) / GatAssistantDrawCard.widthDp(payload));
        // The card is measured and laid out off screen at the exact size, so export sees a
        // finished layout.
        sourceCard.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        sourceCard.layout(0, 0, width, height);
        Bitmap bitmap = GatAssistantDrawCard.export(sourceCard, payload);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        GatAssistantImagePreview preview = new GatAssistantImagePreview(activity, bitmap);
        preview.setBackgroundColor(Color.BLACK);
        preview.setOnClickListener(view -> dialog.dismiss());
        dialog.setContentView(preview);
        // The image is cleared before the bitmap is recycled so the view never draws a recycled
        // bitmap.
        Runnable cleanup = () -> {
            preview.image.setImageBitmap(null);
            if (!bitmap.isRecycled()) bitmap.recycle();
        };
        // A null return means the dialog was not shown, so cleanup runs at once; otherwise the
        // window is stretched to match its parent in both directions.
        if (fragment.showDialog(dialog, dismissal -> cleanup.run()) == null) cleanup.run();
        else if (dialog.getWindow() != null) dialog.getWindow().setLayout(-1, -1);
    }

    /**
     * Clamps the zoom to 1..4 and shifts the pan so the content under the focus point stays there,
     * e.g. zoom 1, panX 0, focus 500 and next zoom 3 give panX 500-500*3 = -1000, which
     * applyTransform may still clamp.
     */
    private void zoomAt(float requestedZoom, float focusX, float focusY) {
        float nextZoom = Math.max(1f, Math.min(4f, requestedZoom));
        panX = focusX - (focusX - panX) * nextZoom / zoom;
        panY = focusY - (focusY - panY) * nextZoom / zoom;
        zoom = nextZoom;
        applyTransform();
    }

    /**
     * Centers the scaled image along an axis where it fits; otherwise clamps the pan so no gap
     * shows, e.g. viewport 1080 and scaled width 3240 keep panX within -2160..0.
     */
    private void applyTransform() {
        float width = image.getWidth() * zoom;
        float height = image.getHeight() * zoom;
        panX = width <= getWidth() ? (getWidth() - width) / 2f : Math.max(getWidth() - width, Math.min(0, panX));
        panY = height <= getHeight() ? (getHeight() - height) / 2f : Math.max(getHeight() - height, Math.min(0, panY));
        image.setScaleX(zoom);
        image.setScaleY(zoom);
        image.setTranslationX(panX);
        image.setTranslationY(panY);
    }

    /**
     * Back to 1x, left aligned and vertically centered when the image is shorter than the
     * viewport.
     */
    private void resetZoom() {
        zoom = 1f;
        panX = 0f;
        panY = Math.max(0, (getHeight() - image.getHeight()) / 2f);
        applyTransform();
    }

    BackupImageView getImageView() {
        return image;
    }

    @Override
    protected void onDetachedFromWindow() {
        // A synthetic cancel clears both detectors' gesture state, so no pending tap or long-press
        // callback fires after the view is detached.
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        scales.onTouchEvent(cancel);
        gestures.onTouchEvent(cancel);
        cancel.recycle();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Touches on the close button reach it; all others go to this view's gesture handling.
        closeButton.getHitRect(closeBounds);
        return !closeBounds.contains((int) event.getX(), (int) event.getY());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a real change in viewport or image height resets the zoom, so ordinary relayouts
        // keep the user's zoom and pan.
        if (viewportWidth != getWidth() || viewportHeight != getHeight() || imageHeight != image.getHeight()) {
            viewportWidth = getWidth();
            viewportHeight = getHeight();
            imageHeight = image.getHeight();
            resetZoom();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            multiTouch = false;
            // Stops ancestors from taking over the gesture once it starts here.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The flag stays set until the next ACTION_DOWN, even after extra fingers lift.
        if (event.getPointerCount() > 1) multiTouch = true;
        scales.onTouchEvent(event);
        gestures.onTouchEvent(event);
        // Every event is consumed so the detectors see the whole gesture.
        return true;
    }
}

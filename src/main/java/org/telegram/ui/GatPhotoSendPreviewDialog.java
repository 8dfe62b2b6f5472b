/*
 * Shows a confirmation dialog before sending a photo: a preview image, a styled checkbox and a
 * hint, with a positive button that reports the checkbox state to a Callback. show builds the view
 * tree and displays the dialog right away. It then decodes a downsampled preview on
 * Utilities.globalQueue and posts the bitmap back to the UI thread. decodePreview reads the source
 * twice through open, once for the bounds and once for the pixels. The five-argument overload is
 * the single-item case and passes a count of 1.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.io.FileInputStream;
import java.io.InputStream;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

final class GatPhotoSendPreviewDialog {

    private GatPhotoSendPreviewDialog() {
    }

    /**
     * Returns a bitmap whose longest edge is at most 1200 px after subsampling, or null on any
     * exception, including open failing. For example, a 5000x3000 image gives 5000/1, 5000/2 and
     * 5000/4 = 1250, all above 1200, so sample ends at 8 (625 px edge). The loop only doubles, so
     * inSampleSize is always a power of two.
     */
    private static Bitmap decodePreview(Context context, String path, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Each pass opens its own stream, because the bounds pass consumes the first one;
            // try-with-resources closes both.
            try (InputStream input = open(context, path, uri)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            // If the bounds decode fails, BitmapFactory leaves outWidth and outHeight at -1, so
            // the loop never runs and sample stays 1.
            int largestEdge = Math.max(bounds.outWidth, bounds.outHeight);
            int sample = 1;
            while (largestEdge / sample > 1200) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = Math.max(1, sample);
            try (InputStream input = open(context, path, uri)) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A non-empty file path takes precedence over the uri. If there is no path and no uri, or the
     * content resolver yields a null stream, it throws, and decodePreview turns that into a null
     * preview.
     */
    private static InputStream open(Context context, String path, Uri uri) throws Exception {
        if (!TextUtils.isEmpty(path)) {
            return new FileInputStream(path);
        }
        if (uri != null) {
            InputStream input = context.getContentResolver().openInputStream(uri);
            if (input != null) {
                return input;
            }
        }
        throw new IllegalArgumentException(StringDecoder._se_v1("").intern());
    }

    /**
     * StateListDrawable uses the first state set that matches, so the empty set, which matches
     * every state, must be added after the checked entry. Otherwise the unchecked look would
     * always win.
     */
    private static StateListDrawable originalButtonBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_checked }, rounded(0xff168DFF, 12, 0xff168DFF));
        background.addState(new int[0], rounded(0xffF3F7FC, 12, 0xffB8C8DB));
        return background;
    }

    /**
     * Converts the radius and the 1dp stroke from dp to pixels for the current density.
     */
    private static GradientDrawable rounded(int fillColor, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(AndroidUtilities.dp(radiusDp));
        drawable.setStroke(AndroidUtilities.dp(1), strokeColor);
        return drawable;
    }

    /**
     * Does nothing if fragment, context or callback is null. itemCount is clamped to at least 1,
     * so 0 or a negative value is shown with the single-item texts.
     */
    static void show(BaseFragment fragment, Context context, String path, Uri uri, int itemCount,
            Callback callback) {
        if (fragment == null || context == null || callback == null) {
            return;
        }
        final int count = Math.max(1, itemCount);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(8), AndroidUtilities.dp(20), 0);

        // Fixed 260dp dark box that stays empty until the background decode delivers a bitmap, or
        // for good if the decode returns null.
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setBackgroundColor(0xff111111);
        root.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                AndroidUtilities.dp(260)));

        CheckBox checkBox = new CheckBox(context);
        final String originalText = StringDecoder._se_v1("").intern();
        checkBox.setText(originalText);
        checkBox.setTextSize(16);
        // Checked text and box are white so they stay visible on the filled checked background;
        // unchecked they are blue on the light background.
        checkBox.setTextColor(new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_checked }, new int[] { -android.R.attr.state_checked } },
                new int[] { 0xffffffff, 0xff164EA9 }));
        checkBox.setButtonTintList(new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_checked }, new int[] { -android.R.attr.state_checked } },
                new int[] { 0xffffffff, 0xff168DFF }));
        checkBox.setGravity(Gravity.CENTER_VERTICAL);
        checkBox.setPadding(AndroidUtilities.dp(14), 0, AndroidUtilities.dp(14), 0);
        checkBox.setBackground(originalButtonBackground());
        checkBox.setContentDescription(originalText);
        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48));
        checkParams.topMargin = AndroidUtilities.dp(10);
        root.addView(checkBox, checkParams);

        TextView hint = new TextView(context);
        // With count > 1 the text is prefix + count + suffix, e.g. 3 gives prefix, then "3", then
        // suffix; otherwise a fixed single-item string is used. The title below follows the same
        // rule.
        hint.setText(count > 1 ? new StringBuilder(StringDecoder._se_v1("").intern())
                .append(count).append(StringDecoder._se_v1("").intern()).toString()
                : StringDecoder._se_v1("").intern());
        hint.setTextSize(13);
        hint.setTextColor(0xff777777);
        hint.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        root.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                AndroidUtilities.dp(34)));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(count > 1
                ? new StringBuilder(StringDecoder._se_v1("").intern())
                        .append(count).append(StringDecoder._se_v1("").intern()).toString()
                : StringDecoder._se_v1("").intern());
        builder.setView(root);
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        // isChecked is read when the button is clicked, not when the dialog is built, so it
        // reflects the user's last toggle and reaches onSend as its compressed argument.
        AlertDialog.OnButtonClickListener listener =
                (dialog, which) -> callback.onSend(checkBox.isChecked());
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), listener);
        fragment.showDialog(builder.create());

        // Decoding off the UI thread lets the dialog appear without waiting for file or content
        // I/O. A null result leaves the image empty, and the bitmap is only set while the view
        // still has a parent.
        Utilities.globalQueue.postRunnable(() -> {
            Bitmap bitmap = decodePreview(context, path, uri);
            AndroidUtilities.runOnUIThread(() -> {
                if (bitmap != null && imageView.getParent() != null) {
                    imageView.setImageBitmap(bitmap);
                }
            });
        });
    }

    static void show(BaseFragment fragment, Context context, String path, Uri uri, Callback callback) {
        show(fragment, context, path, uri, 1, callback);
    }

    /**
     * Invoked once per positive-button click with the checkbox state.
     */
    interface Callback {
        void onSend(boolean compressed);
    }
}

/*
 * Builds the pieces of an assistant quick-table card: a white rounded background with a blue
 * border, a heading row of icon and label over a bottom divider, a blue link label, and a step
 * that rewrites a saved image with an optional banner above it and a grey footer with text below
 * it. Every size goes through px, so one scale factor keeps the proportions. A reference width of
 * 694 pixels links the offscreen heading render with the image rewrite.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;

final class GatAssistantReferenceCard {
    private static final int INK = 0xff1e4ca3;

    private GatAssistantReferenceCard() {
    }

    /**
     * The border is at least one pixel, so it stays visible at very small scales.
     */
    static GradientDrawable background(float scale) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xffffffff);
        background.setCornerRadius(px(scale, 12));
        background.setStroke(Math.max(1, px(scale, 2)), 0xff2854a0);
        return background;
    }

    static void completeQuickTable(File file, Bitmap ad, String downloadText) throws IOException {
        Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (source == null) {
            throw new IOException(StringDecoder.decode("").intern());
        }
        Bitmap output = null;
        try {
            // Scale maps the image onto the 694-pixel reference width; for example, a 1388-pixel
            // image gives scale 2, a 96-pixel footer, 53-pixel text and a 46-pixel right inset.
            float scale = source.getWidth() / 694f;
            // Fits the banner to the image width while keeping its aspect ratio; a 600x200 banner
            // over a 1388-wide image gets a height of 463 (462.67 rounded). The result is never
            // below 1 pixel.
            int adHeight = ad == null ? 0 : Math.max(1, Math.round((float) source.getWidth() * ad.getHeight() / ad.getWidth()));
            // An empty text adds no footer band at all.
            int downloadHeight = downloadText.isEmpty() ? 0 : Math.max(1, Math.round(48 * scale));
            output = Bitmap.createBitmap(source.getWidth(), source.getHeight() + adHeight + downloadHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            if (ad != null) {
                canvas.drawBitmap(ad, null, new Rect(0, 0, source.getWidth(), adHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
            }
            // The source image moves down by the banner height, so the banner, the image and the
            // footer stack without overlap.
            canvas.drawBitmap(source, null, new Rect(0, adHeight, source.getWidth(), adHeight + source.getHeight()), null);
            if (downloadHeight > 0) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(0xff999999);
                canvas.drawRect(0, adHeight + source.getHeight(), source.getWidth(), output.getHeight(), paint);
                paint.setColor(0xffffffff);
                paint.setTypeface(AndroidUtilities.bold());
                paint.setTextSize(26.5f * scale);
                paint.setTextAlign(Paint.Align.RIGHT);
                Paint.FontMetrics metrics = paint.getFontMetrics();
                // Ascent is negative, so subtracting ascent and descent centres the text's visual
                // height within the footer band.
                canvas.drawText(downloadText, source.getWidth() - 23 * scale,
                        adHeight + source.getHeight() + (downloadHeight - metrics.ascent - metrics.descent) / 2f, paint);
            }
            // Overwrites the same file it read as a lossless PNG, and a failed compress becomes an
            // IOException.
            try (FileOutputStream out = new FileOutputStream(file)) {
                if (!output.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException(StringDecoder.decode("").intern());
                }
            }
        } finally {
            // Both bitmaps made here are recycled even when a step throws; the banner bitmap
            // belongs to the caller and is left alone.
            source.recycle();
            if (output != null) {
                output.recycle();
            }
        }
    }

    static TextView downloadLink(Context context, float scale, String text) {
        TextView link = new TextView(context);
        link.setText(text);
        link.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8 * scale);
        link.setTypeface(AndroidUtilities.bold());
        link.setTextColor(INK);
        link.setIncludeFontPadding(false);
        link.setGravity(Gravity.CENTER_VERTICAL);
        link.setPadding(px(scale, 15), px(scale, 12), px(scale, 15), px(scale, 12));
        link.setMinHeight(px(scale, 94));
        // Adds just enough extra spacing for each line to take up px(40); it is clamped at zero
        // when the font is already that tall.
        link.setLineSpacing(Math.max(0, px(scale, 40) - link.getPaint().getFontSpacing()), 1);
        return link;
    }

    static View heading(Context context, float scale, String label) {
        FrameLayout wrapper = new FrameLayout(context);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.im_assistant_quick_table_icon);
        row.addView(icon, new LinearLayout.LayoutParams(px(scale, 33), px(scale, 33)));
        TextView title = new TextView(context);
        title.setText(label);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8 * scale);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(INK);
        title.setIncludeFontPadding(false);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = px(scale, 8);
        row.addView(title, textParams);
        // The row fills the wrapper so its content centres, and the divider is added after it, so
        // it draws over the row at the bottom.
        wrapper.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View divider = new View(context);
        divider.setBackgroundColor(0xff2854a0);
        wrapper.addView(divider, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            Math.max(1, px(scale, 2)), Gravity.BOTTOM));
        return wrapper;
    }

    private static int px(float scale, float dp) {
        // Treats dp at a third of the device density, times scale. With the heading scale of
        // 3.9885058 divided by density, density cancels out: px(33) gives 44 and px(2) gives 3 on
        // every device.
        return Math.round(AndroidUtilities.density * scale * dp / 3);
    }

    static Bitmap quickTableHeading(Context context) {
        View heading = heading(context, 3.9885058f / AndroidUtilities.density,
            StringDecoder.decode("").intern());

        // Exact measure specs force the 694x64 size, since the view has no parent to lay it out.
        // The layout call must run before draw.
        heading.measure(View.MeasureSpec.makeMeasureSpec(694, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY));
        heading.layout(0, 0, 694, 64);
        Bitmap bitmap = Bitmap.createBitmap(694, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xffffffff);
        heading.draw(canvas);
        return bitmap;
    }
}

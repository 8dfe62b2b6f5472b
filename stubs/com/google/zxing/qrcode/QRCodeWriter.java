// Stands in for the app's own variant of zxing's QR writer, which draws straight into a Bitmap and isn't served by
// any registry. It encodes with zxing core's Encoder (a Maven Central dependency) and draws the modules with a
// four-module quiet zone, scaled to fit width x height.
package com.google.zxing.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.Arrays;
import java.util.Map;

public final class QRCodeWriter {

    public Bitmap encode(String contents, int width, int height, Map<EncodeHintType, ?> hints, Bitmap bitmap) throws WriterException {
        ByteMatrix matrix = Encoder.encode(contents, ErrorCorrectionLevel.L, hints).getMatrix();
        int size = matrix.getWidth() + 8;
        int scale = Math.min(width, height) / size;
        int left = (width - matrix.getWidth() * scale) / 2;
        int top = (height - matrix.getHeight() * scale) / 2;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, Color.WHITE);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y) != 1) {
                    continue;
                }
                int from = left + x * scale;
                for (int py = top + y * scale; py < top + (y + 1) * scale; py++) {
                    Arrays.fill(pixels, py * width + from, py * width + from + scale, Color.BLACK);
                }
            }
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }
}

/*
 * Turns text into a square ARGB bitmap of a QR code built by QrCode at medium error correction,
 * painting each dark module as a scale-by-scale black block on a white field with a four-module
 * margin.
 */
package com.lanronia.tv;

import android.graphics.Bitmap;
import android.graphics.Color;

import io.nayuki.qrcodegen.QrCode;

/** Renders a QR code as a black-on-white Bitmap with a four-module quiet zone. */
public final class QrBitmap {
    private QrBitmap() { }

    public static Bitmap encode(String text, int maxPx) {
        QrCode qr = QrCode.encodeText(text, QrCode.Ecc.MEDIUM);
        int modules = qr.size;
        int border = 4;
        // Integer division keeps the image within maxPx: 25 modules plus 8 border cells = 33, and
        // maxPx 400 gives scale 12 and a 396-pixel image; when maxPx is under 33, scale 1 makes it
        // larger.
        int scale = Math.max(1, maxPx / (modules + border * 2));
        int imageSize = (modules + border * 2) * scale;
        int[] pixels = new int[imageSize * imageSize];
        for (int i = 0; i < pixels.length; i++) pixels[i] = Color.WHITE;
        for (int y = 0; y < modules; y++) {
            for (int x = 0; x < modules; x++) {
                if (!qr.getModule(x, y)) continue;
                int startX = (x + border) * scale;
                int startY = (y + border) * scale;
                for (int dy = 0; dy < scale; dy++) {
                    // Index of the block's first pixel in this row of the flat, row-major array.
                    int row = (startY + dy) * imageSize + startX;
                    for (int dx = 0; dx < scale; dx++) pixels[row + dx] = Color.BLACK;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, imageSize, 0, 0, imageSize, imageSize);
        return bitmap;
    }
}

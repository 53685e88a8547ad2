/*
 * Encodes a URL into a bitmap of at most 400 pixels and checks that it is square, has a
 * four-module white border and has a finder pattern in the top-left corner.
 */
package com.lanronia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrBitmapTest {
    @Test
    public void urlGivesSquareCodeWithFinderCornerAndQuietZone() {
        Bitmap bitmap = QrBitmap.encode("http://192.168.1.20:8080/t/abcdef", 400);
        assertEquals(bitmap.getWidth(), bitmap.getHeight());
        assertTrue(bitmap.getWidth() <= 400);
        // Counts white pixels down the diagonal to find the border width in pixels.
        int b = 0;
        while (bitmap.getPixel(b, b) == Color.WHITE) b++;
        // Pixels per module, since the border is four modules; b = 40 gives scale 10.
        int scale = b / 4;
        assertEquals("four-module quiet zone", 4 * scale, b);
        // Module offsets inside the finder: column 6 is its black outer ring, (1,1) is on the
        // white ring and (3,3) is the black centre.
        assertEquals(Color.BLACK, bitmap.getPixel(b + 6 * scale, b));
        assertEquals(Color.WHITE, bitmap.getPixel(b + scale, b + scale));
        assertEquals(Color.BLACK, bitmap.getPixel(b + 3 * scale, b + 3 * scale));
        assertEquals(Color.WHITE, bitmap.getPixel(bitmap.getWidth() - 1, bitmap.getHeight() - 1));
    }
}

/*
 * Decodes image bytes into a reduced bitmap in two passes: the first reads only the size, and the
 * second decodes the pixels at a sample size chosen from it.
 */
package net.renbevo.player.music.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /**
     * Decodes image bytes at the largest power-of-two reduction that still leaves both sides at
     * least reqWidth by reqHeight; an image already smaller is decoded at full size.
     *
     * @return the bitmap, or null when the bytes are not a decodable image
     */
    public static Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds only: this pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int sampleSize = 1;
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        // Comparing halves keeps the result at or above the requested size. For example, 1000x800
        // asked at 200x200 goes through 1, 2 and 4, stops when 125 falls under 200, and decodes at
        // 250x200.
        while (halfWidth / sampleSize >= reqWidth && halfHeight / sampleSize >= reqHeight) {
            sampleSize *= 2;
        }

        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}

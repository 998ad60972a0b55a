/*
 * Loads notification images with Picasso on the calling thread and halves the dimensions of a
 * bitmap that takes more than 1 MB, once.
 */
package com.pelrivo.breakingpush.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * 1,048,576 bytes, compared with the bitmap's allocation size.
     */
    public static final long ONE_MB_IN_BYTES = 1024 * 1024;

    public static Bitmap fetchNotificationImage(String url) {
        Bitmap bmp = null;
        try {
            // Picasso.get() blocks, so this must run off the main thread; an IOException or an
            // empty URL returns null.
            bmp = Picasso.get().load(url).priority(Picasso.Priority.HIGH).get();
            long sizeOfBMP = bmp != null ? bmp.getAllocationByteCount() : 0;

            if (sizeOfBMP > ONE_MB_IN_BYTES) {
                bmp = scaleDownImage(bmp);
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return bmp;
    }

    /**
     * An ARGB_8888 bitmap of 2000x1000 takes 8,000,000 bytes and comes back 1000x500 at 2,000,000
     * bytes. Only one halving is done, so the result may still exceed 1 MB.
     */
    public static Bitmap scaleDownImage(Bitmap bm) {
        if(bm == null) {
            return null;
        }

        long sizeOfBMP = bm.getAllocationByteCount();
        if(sizeOfBMP <= ONE_MB_IN_BYTES) {
            return bm;
        }

        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value; the encode only produces bytes that can
        // be decoded again with a sample size.
        bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 halves width and height, leaving about a quarter of the pixels.
        options.inSampleSize = 2;

        return BitmapFactory.decodeStream(new ByteArrayInputStream(byteArrayBitmapStream.toByteArray()), null, options);
    }
}

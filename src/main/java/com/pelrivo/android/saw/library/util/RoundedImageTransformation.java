/*
 * A Picasso transformation that center-crops a bitmap to a square, then draws it with rounded
 * corners onto a new bitmap through a BitmapShader. The corner radius is the constructor's
 * fraction multiplied by the image dimensions.
 */
package com.pelrivo.android.saw.library.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

public class RoundedImageTransformation implements Transformation {

    float radiusPercentage;

    public RoundedImageTransformation(float radiusPercentage) {
        this.radiusPercentage = radiusPercentage;
    }

    @Override
    public String key() {
        return "rounded_corners";
    }

    @Override
    public Bitmap transform(Bitmap source) {

        // The crop is centered: a 400x300 source gives a 300-pixel side starting at x 50, y 0.
        int minimumSize = Math.min(source.getWidth(), source.getHeight());

        Bitmap croppedImage = Bitmap.createBitmap(
                source,
                (source.getWidth() - minimumSize) / 2,
                (source.getHeight() - minimumSize) / 2,
                minimumSize,
                minimumSize
        );

        // createBitmap can hand back the source itself when the crop covers it fully, and
        // recycling it then would destroy the bitmap about to be drawn.
        if (croppedImage != source) {
            source.recycle();
        }

        Bitmap output = Bitmap.createBitmap(minimumSize, minimumSize, source.getConfig());
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        // CLAMP repeats the edge pixels wherever the drawn shape reaches past the cropped bitmap.
        paint.setShader(new BitmapShader(croppedImage, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        // The value is a fraction rather than a percentage, so 0.1 on a 300-pixel side gives a
        // 30-pixel radius.
        float radiusX = (this.radiusPercentage) * source.getWidth();
        float radiusY = (this.radiusPercentage) * source.getHeight();
        canvas.drawRoundRect(new RectF(0.0f, 0.0f, source.getWidth(), source.getHeight()), radiusX, radiusY, paint);

        // The cropped copy is recycled once it has been drawn into the output.
        croppedImage.recycle();

        return output;

    }

}

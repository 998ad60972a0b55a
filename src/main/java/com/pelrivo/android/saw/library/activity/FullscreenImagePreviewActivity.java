/*
 * Shows one image full screen in a TouchImageView. onCreate reads the image location from the
 * IMAGE_PATH_KEY extra and decodes it. It scales the bitmap down when a side exceeds the texture
 * limit from Application, rotates it by the angle ImageHelper reports, and sets it on the view.
 * Pausing finishes the activity.
 */
package com.pelrivo.android.saw.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.util.ImageHelper;
import com.pelrivo.android.saw.library.util.TouchImageView;

import java.io.File;
import java.io.FileNotFoundException;

public class FullscreenImagePreviewActivity extends Activity {
    private static final String TAG = FullscreenImagePreviewActivity.class.getSimpleName();
    public static final String IMAGE_PATH_KEY = "IMAGE_PATH_KEY";

    TouchImageView touchImageView;
    String imagePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setContentView so the inflated layout uses it; with force false,
        // attributes the theme already sets are kept.
        getTheme().applyStyle(ResourceIds.style.OptOutEdgeToEdgeEnforcement, false);

        setContentView(ResourceIds.layout.activity_fullscreen_image_preview);
        Intent intent = getIntent();
        imagePath = intent.getStringExtra(IMAGE_PATH_KEY);
        touchImageView = findViewById(ResourceIds.id.fullscreen_image);
        File imgFile = new  File(imagePath);

        Bitmap myBitmap;
        try {
            // The extra is opened as a URI through the content resolver; a stream that cannot be
            // opened throws FileNotFoundException, caught below.
            myBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(imagePath)));
            int[] maxSize = Application.getMaxTextureSize();
            // Only maxSize[0] is used, as the limit for both sides. Both sides are scaled by the
            // same factor so the longer one fits, and the aspect ratio is kept.
            if (myBitmap.getHeight() > maxSize[0] || myBitmap.getWidth() > maxSize[0]){
                // Example: with a limit of 4096 and an 8000 x 6000 bitmap, scale is 0.512, giving
                // 4096 x 3072; Math.max keeps a very thin image at least 1 pixel on each side.
                float scale = (float) maxSize[0] / Math.max(myBitmap.getHeight(), myBitmap.getWidth());
                int newHeight= Math.max(1, Math.round(myBitmap.getHeight() * scale));
                int newWidth = Math.max(1, Math.round(myBitmap.getWidth() * scale));

                myBitmap = Bitmap.createScaledBitmap(myBitmap, newWidth, newHeight, true);
                // Rotation uses the file path resolved from the URI and is applied after scaling;
                // the else branch does the same on the unscaled bitmap.
                touchImageView.setImageBitmap(com.pelrivo.android.library.util.ImageHelper.getRotatedImage(myBitmap, com.pelrivo.android.library.util.ImageHelper.getRotation(ImageHelper.getRealImagePathFromURI(this, Uri.parse(imagePath)))));
            }else{
                touchImageView.setImageBitmap(com.pelrivo.android.library.util.ImageHelper.getRotatedImage(myBitmap, com.pelrivo.android.library.util.ImageHelper.getRotation(ImageHelper.getRealImagePathFromURI(this, Uri.parse(imagePath)))));
            }

        } catch (FileNotFoundException e) {
            // Only the stack trace is printed; no bitmap is set on the view.
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The preview closes whenever it is paused, so leaving the screen removes it rather than
        // keeping it to return to.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

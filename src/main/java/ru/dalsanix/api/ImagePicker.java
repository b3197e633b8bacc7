package ru.dalsanix.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import java.io.InputStream;

/**
 * Builds the intent that picks an image and decodes the picked image from its result.
 */
public final class ImagePicker {

    public static Intent getPickImageIntent(Context context) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        return Intent.createChooser(pick, null);
    }

    /**
     * Null when the pick was cancelled or the image can't be read.
     */
    public static @Nullable Bitmap getImageFromResult(Context context, int resultCode, @Nullable Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return null;
        try {
            InputStream input = context.getContentResolver().openInputStream(data.getData());
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

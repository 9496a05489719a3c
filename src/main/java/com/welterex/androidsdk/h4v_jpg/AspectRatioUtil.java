/*
 * Centre-crops each view's albedo, disparity and mono-disparity bitmap to the width-to-height
 * ratio of view 0's albedo, and writes the results back into the ViewPoint through its setters.
 * Bitmaps already close enough to that ratio are kept as they are, and missing maps stay null.
 */
package com.welterex.androidsdk.h4v_jpg;

import android.graphics.Bitmap;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

/** Brings every picture and map of an image to the aspect ratio of its first view. */
public class AspectRatioUtil {
    private AspectRatioUtil() {
    }

    /** Centre-crops what differs from the first view's aspect ratio by more than 1%. */
    public static void applyAspectRatio(MultiviewImage image) {
        // With no views or no first albedo there is no target ratio, so the image is left
        // untouched.
        if (image.getViewPoints().isEmpty() || image.getViewPoints().get(0).getAlbedo() == null) {
            return;
        }
        Bitmap first = image.getViewPoints().get(0).getAlbedo();
        float aspect = (float) first.getWidth() / first.getHeight();
        for (ViewPoint viewPoint : image.getViewPoints()) {
            viewPoint.setAlbedo(crop(viewPoint.getAlbedo(), aspect));
            viewPoint.setDisparity(crop(viewPoint.getDisparity(), aspect));
            viewPoint.setMonoDisparity(crop(viewPoint.getMonoDisparity(), aspect));
        }
    }

    private static Bitmap crop(Bitmap bitmap, float aspect) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float own = (float) width / height;
        // The tolerance is relative: for an aspect of 1.5, ratios from 1.485 to 1.515 pass
        // unchanged, and view 0's own albedo always passes.
        if (Math.abs(own - aspect) <= 0.01f * aspect) {
            return bitmap;
        }
        // A bitmap that is too wide loses columns and one that is too tall loses rows. For a 4:3
        // target, a 1920x1080 map gets width round(1080 × 1.333) = 1440, cropped from x = 240.
        if (own > aspect) {
            int newWidth = Math.round(height * aspect);
            return Bitmap.createBitmap(bitmap, (width - newWidth) / 2, 0, newWidth, height);
        }
        int newHeight = Math.round(width / aspect);
        return Bitmap.createBitmap(bitmap, 0, (height - newHeight) / 2, width, newHeight);
    }
}

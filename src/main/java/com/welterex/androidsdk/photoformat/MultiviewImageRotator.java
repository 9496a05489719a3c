/*
 * Builds a rotated copy of a multiview image: one Matrix rotation about the origin turns every
 * view's bitmaps and location together, and the other settings carry over.
 */
package com.welterex.androidsdk.photoformat;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/** Rotates a multiview image: every picture and map, and every view's location. */
public class MultiviewImageRotator {

    /** Returns a rotated copy; degrees may be negative (clockwise as Matrix.setRotate). */
    public MultiviewImage rotate(MultiviewImage source, int degrees) {
        MultiviewImage result = new MultiviewImage(source);
        // The copy constructor took the source's views; without clearing, they would stay ahead of
        // the rotated ones.
        result.getViewPoints().clear();
        Matrix transform = new Matrix();
        transform.setRotate(degrees);

        for (ViewPoint viewPoint : source.getViewPoints()) {
            float[] mappedPoint = new float[]{viewPoint.getLocation().x, viewPoint.getLocation().y};
            // Rotation is about (0, 0), the primary view's place: at 90 degrees a right view at
            // (1, 0) maps to (0, 1).
            transform.mapPoints(mappedPoint);
            ViewPoint newViewPoint = new ViewPoint(rotated(viewPoint.getAlbedo(), transform),
                    rotated(viewPoint.getDisparity(), transform), rotated(viewPoint.getMonoDisparity(), transform),
                    mappedPoint[0], mappedPoint[1]);
            result.getViewPoints().add(newViewPoint);
        }
        return result;
    }

    private static Bitmap rotated(Bitmap bitmap, Matrix transform) {
        // The output takes the rotated bounds, so at 90 degrees width and height swap.
        return bitmap == null ? null
                : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), transform, true);
    }
}

/*
 * Mirrors a multiview image horizontally, vertically or both. FlipDirection holds the choice as
 * bit flags that alter can combine. flip builds one scale matrix from those flags and applies it
 * to every view point's location and bitmaps. The result is a new image that keeps the source's
 * other fields and holds the transformed views.
 */
package com.welterex.androidsdk.photoformat;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class MultiviewImageFlip {

    public enum FlipDirection {
        FLIP_HORIZONTALLY(0x0001),
        FLIP_VERTICALLY(0x0002),

        FLIP_BOTH(FLIP_HORIZONTALLY.flags
                | FLIP_VERTICALLY.flags),

        FLIP_NONE(0x0000);

        public final int flags;
        FlipDirection(int flags) {
            this.flags = flags;
        }

        public FlipDirection alter(FlipDirection direction) {
            // XOR toggles each axis: FLIP_HORIZONTALLY.alter(FLIP_BOTH) gives 1 ^ 3 = 2,
            // FLIP_VERTICALLY, and a direction altered by itself gives 0, FLIP_NONE.
            int flicked = this.flags ^ direction.flags;
            for (FlipDirection current : FlipDirection.values()) {
                if(current.flags == flicked)
                    return current;
            }
            return FLIP_NONE;
        }
    }

    public static MultiviewImage flip(MultiviewImage source,
                                      FlipDirection flipDirection) {
        // The source instance itself comes back here, not a copy, so the result is not independent
        // of it.
        if(flipDirection == FlipDirection.FLIP_NONE)
            return source;

        MultiviewImage result = new MultiviewImage(source);
        // The copy is emptied so that it holds only the flipped views added below.
        result.getViewPoints().clear();
        Matrix transform = new Matrix();

        // A set flag becomes scale -1 on that axis; FLIP_BOTH, 3, gives (-1, -1), a half-turn.
        transform.setScale((flipDirection.flags
                        & FlipDirection.FLIP_HORIZONTALLY.flags) > 0
                        ? -1f : 1f,
                (flipDirection.flags
                        & FlipDirection.FLIP_VERTICALLY.flags) > 0
                        ? -1f : 1f
        );

        for (ViewPoint viewPoint : source.getViewPoints()) {
            float[] mappedPoint = new float[] {
                    viewPoint.getLocation().x,
                    viewPoint.getLocation().y
            };
            // Locations go through the same matrix, so under a horizontal flip a view at x = 1
            // moves to x = -1 and the arrangement mirrors with its pixels.
            transform.mapPoints(mappedPoint);
            ViewPoint newViewPoint = new ViewPoint(viewPoint);
            newViewPoint.setLocation(mappedPoint[0], mappedPoint[1]);
            Bitmap albedo = viewPoint.getAlbedo();
            newViewPoint.setAlbedo(
                    Bitmap.createBitmap(
                            albedo
                            , 0, 0, albedo.getWidth(), albedo.getHeight()
                            , transform, true
                    )
            );
            // Optional maps are flipped only when present, which keeps each one aligned with its
            // flipped albedo.
            if(viewPoint.getDisparity() != null) {
                Bitmap disparity = viewPoint.getDisparity();
                newViewPoint.setDisparity(
                    Bitmap.createBitmap(
                            disparity
                            , 0, 0, disparity.getWidth(), disparity.getHeight()
                            , transform, true
                    )
                );
            }
            if(viewPoint.getMonoDisparity() != null) {
                Bitmap monoDisparity = viewPoint.getMonoDisparity();
                newViewPoint.setMonoDisparity(
                        Bitmap.createBitmap(
                                monoDisparity
                            , 0, 0, monoDisparity.getWidth(), monoDisparity.getHeight()
                            , transform, true
                        )
                );
            }
            result.getViewPoints().add(newViewPoint);
        }
        return result;
    }
}

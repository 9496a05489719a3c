package com.welterex.androidsdk.sbs;

import android.graphics.PointF;

import com.welterex.androidsdk.photoformat.MultiviewImage;

/**
 * Where the second view of a pair lies from the first, and the rotation (degrees) that brings a
 * vertical pair to a horizontal one. The estimator passes RIGHT through, rotates BELOW, swaps LEFT
 * and rotates and swaps ABOVE.
 */
enum DisparityOrientation {
    /** Second view on the right, (1, 0). */
    RIGHT(0),
    /** Second view below, (0, 1): rotating by -90 puts it on the right. */
    BELOW(-90),
    /** Second view on the left, (-1, 0). */
    LEFT(0),
    /** Second view above, (0, -1): rotating by -90 puts it on the left. */
    ABOVE(90);

    final float rotationDegrees;

    DisparityOrientation(float rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
    }

    static DisparityOrientation getDisparityOrientationForImage(MultiviewImage image) {
        PointF first = image.getViewPoints().get(0).getLocation();
        PointF second = image.getViewPoints().get(1).getLocation();
        float dx = second.x - first.x;
        float dy = second.y - first.y;
        if (Math.abs(dx) >= Math.abs(dy)) {
            return dx >= 0 ? RIGHT : LEFT;
        }
        return dy > 0 ? BELOW : ABOVE;
    }
}

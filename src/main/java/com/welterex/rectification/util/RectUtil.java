/*
 * Flattens an OpenCV Rect into four floats: x, y, width, then height.
 */
package com.welterex.rectification.util;

import org.opencv.core.Rect;

public class RectUtil {
    private RectUtil() {
    }

    public static float[] toFloatArray(Rect rect) {
        return new float[]{rect.x, rect.y, rect.width, rect.height};
    }
}

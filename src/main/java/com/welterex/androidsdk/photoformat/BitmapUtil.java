package com.welterex.androidsdk.photoformat;

import android.graphics.Bitmap;

import com.welterex.androidsdk.h4v_jpg.H4vXmpJpegDecoder;

public class BitmapUtil {
    private BitmapUtil() {
    }

    /**
     * Scales to about resolution pixels in all, keeping the aspect ratio; a resolution of 0 or
     * below keeps the bitmap, and null stays null.
     */
    public static Bitmap rescaleForResolution(Bitmap bitmap, int resolution) {
        return bitmap == null ? null : new H4vXmpJpegDecoder().scaleToResolution(bitmap, resolution);
    }
}

package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

/** Post-processing of disparity maps, beside the native library. */
class DisparityBitmapUtils {
    DisparityBitmapUtils(DisparityInfoProvider multiviewLib) {
    }

    /** Gives the second bitmap the density of the first, so the two scale alike when drawn. */
    static void normalizeBitmaps(Bitmap reference, Bitmap other) {
        other.setDensity(reference.getDensity());
    }
}

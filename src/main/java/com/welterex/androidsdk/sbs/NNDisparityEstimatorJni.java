package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

/**
 * Native helpers for converting between bitmaps and the disparity network's float buffers.
 */
class NNDisparityEstimatorJni {
    static {
        System.loadLibrary("androidmediasdk");
    }

    /**
     * Takes the padded disparity buffer with its padded size, the output size and the pad per
     * side. The result is written into depthImage.
     */
    static native void convertDisparitytoBitmap(float[] disparity, int pad_disp_w, int pad_disp_h, int width, int height, int pad, Bitmap image, Bitmap depthImage);
    static native void convertBitmapToFloatArray(Bitmap bitmap, float[] buffer, int pad);
}

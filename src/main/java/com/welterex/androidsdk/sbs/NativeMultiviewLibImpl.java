/*
 * Binds the DisparityInfoProvider interface to native code in the androidmediasdk library. The
 * static block loads that library when the class is first initialized, so every native method here
 * can resolve.
 */
package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

import com.welterex.androidsdk.photoformat.MultiviewImage;

class NativeMultiviewLibImpl implements DisparityInfoProvider {
    static {
        System.loadLibrary("androidmediasdk");
    }

    /* ************************** Native functions ********************************************** */

    @Override
    public native void nativePopulateMonoDisparityInfo(MultiviewImage image);

    /**
     * <p> Populates the input multiview image disparities</p>
     * @param image the input multiview image
     */
    @Override
    public native void populateDisparityInfo(MultiviewImage image, boolean useNeuralDisparity);

    /**
     * Fills the array the caller sized in place; synthesizeViews sizes it to the requested view
     * count.
     */
    @Override
    public native void getEvenlySpacedViewpointPatternFixedFov(float[] pattern);

    /**
     * Callers read the first two entries as the minimum and the maximum.
     */
    @Override
    public native float[] getDisparityMinMax(MultiviewImage multiviewImage);

    @Override
    public native MultiviewImage synthesizeViews(MultiviewImage image, float[] pattern, float orientation, boolean useDragPixel);

    @Override
    public native Bitmap toTiledBitmap(MultiviewImage multiviewImage);
}

/*
 * Package-private contract through which the stereo processor delegates disparity bookkeeping on a
 * MultiviewImage. It also covers view synthesis, disparity ranges, viewpoint patterns and tiled
 * rendering.
 */
package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

import com.welterex.androidsdk.photoformat.MultiviewImage;

interface DisparityInfoProvider {
  void populateDisparityInfo(MultiviewImage leiaImage, boolean useNeuralDisparity);

  MultiviewImage synthesizeViews(MultiviewImage leiaImage,
                         float[] viewPattern, float fovDegrees, boolean holeFill);
  void nativePopulateMonoDisparityInfo(MultiviewImage image);

  void getEvenlySpacedViewpointPatternFixedFov(float[] out);
  float[] getDisparityMinMax(MultiviewImage image);

  Bitmap toTiledBitmap(MultiviewImage image);
}

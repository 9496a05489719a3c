/*
 * Fills in disparity for a single-view image. If the image has no mono depth yet, the first view's
 * albedo goes through the single-image estimator, and the resulting mono disparity is copied onto
 * that same view. The native provider then populates mono disparity info on the same object, which
 * is returned rather than copied.
 */
package com.welterex.androidsdk.sbs;

import android.content.Context;

import com.welterex.androidsdk.lib2dto3d.SingleImageDisparityEstimator;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

/**
 * Class for running mono disparity neural network on single view images.
 */
public class MonoDisparityProcessorImpl {
    private final SingleImageDisparityEstimator disparityEstimator;
    private final DisparityInfoProvider multiviewLib;

    public MonoDisparityProcessorImpl(Context context, DisparityInfoProvider multiviewLib) {
        this.multiviewLib = multiviewLib;
        disparityEstimator = new SingleImageDisparityEstimator(context);
    }

    public MultiviewImage populateDisparityMap(MultiviewImage multiviewImage) {
        if (!MultiviewImageUtil.checkHasMonoDepth(multiviewImage)) {
            ViewPoint viewPoint = multiviewImage.getViewPoints().iterator().next();
            MultiviewImage monoImage = disparityEstimator.createMonoImageWithDepth(viewPoint.getAlbedo());
            // If the estimate is null, the view is left as it was, but the native step below still
            // runs.
            if (monoImage != null) {
                viewPoint.setMonoDisparity(monoImage.getViewPoints().iterator().next().getMonoDisparity());
            }
        }

        multiviewLib.nativePopulateMonoDisparityInfo(multiviewImage);

        return multiviewImage;
    }
}

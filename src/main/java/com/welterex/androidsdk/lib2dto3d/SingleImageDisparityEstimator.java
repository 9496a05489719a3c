/*
 * Estimates a disparity map for a single photo with a neural model and wraps photo and map in a
 * one-view MultiviewImage. The constructor fixes the 256x256 model constant and loads its network,
 * which createMonoImageWithDepth then runs. The one-argument overload forwards with sigmoid
 * compression off. Any failure of the model gives null rather than a partial image.
 */
package com.welterex.androidsdk.lib2dto3d;

import android.content.Context;
import android.graphics.Bitmap;

import com.welterex.androidsdk.photoformat.DisparitySource;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;
import com.welterex.androidsdk.video.JniUtils;
import com.welterex.androidsdk.video.mono.MonoSNPEModelTf8;

public class SingleImageDisparityEstimator {

    private final MonoSNPEModelTf8 model;

    public SingleImageDisparityEstimator(Context context) {
        model = MonoSNPEModelTf8.MODEL_256_256;
        model.loadNetwork(context);
    }

    public MultiviewImage createMonoImageWithDepth(Bitmap image) {
        return createMonoImageWithDepth(image, false);
    }

    public MultiviewImage createMonoImageWithDepth(Bitmap image, boolean applySigmoid) {
        if(((double)image.getWidth() / image.getHeight() > 2.58 && image.getWidth() < 10)
                || image.getHeight() < 10) return null;

        // Other configurations are copied to ARGB_8888, the format of the model's output buffer,
        // before inference.
        if (image.getConfig() != Bitmap.Config.ARGB_8888) {
            image = image.copy(Bitmap.Config.ARGB_8888, false);
        }

        Bitmap rawDisparityMap = Bitmap.createBitmap(model.getWidth(), model.getHeight(), Bitmap.Config.ARGB_8888);

        if(!model.execute(image, rawDisparityMap)) return null;

        if(applySigmoid) {
            JniUtils.applySigmoidCompression(rawDisparityMap);
        }

        Bitmap disparityMap;
        // Scale disparity map to the image size
        if (image.getWidth() != model.getWidth() || image.getHeight() != model.getHeight()) {
            // Filtering is off, so each output pixel takes one nearest disparity value instead of
            // a blend of neighbours.
            disparityMap = Bitmap.createScaledBitmap(rawDisparityMap, image.getWidth(),
                    image.getHeight(), false);
        } else {
            disparityMap = rawDisparityMap;
        }

        MultiviewImage leftViewImage = new MultiviewImage();
        leftViewImage.setDisparitySource(DisparitySource.NEURAL_2DTO3D);

        // The only view sits at position 0,0 and holds the scaled map, so albedo and disparity
        // share dimensions.
        leftViewImage.getViewPoints().add(new ViewPoint(image, null, disparityMap, 0f, 0f));
        leftViewImage.setGain(null);
        leftViewImage.setConvergence(null);
        leftViewImage.validateFields();
        return leftViewImage;
    }
}

package com.welterex.androidsdk.sbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;
import com.welterex.dof.DofProcessor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * <p>
 * This class provides method to run multiview synthesis.
 * </p>
 * <p>
 * Some limits on input images: Maximum 2 views, primary view needs to be located at the origin.
 * </p>
 */
public class MultiviewSynthesizer2 {
    /**
     * Held weakly; applyDepthOfField returns null once the context has been collected.
     */
    private final WeakReference<Context> contextRef;
    private final DisparityInfoProvider multiviewLib;
    private MonoDisparityProcessorImpl monoProcessor;
    private StereoDisparityProcessor  stereoProcessor;
    private final DisparityBitmapUtils postProcessor;
    private boolean useNeuralDisparity = true;

    MultiviewSynthesizer2(Context context, DisparityInfoProvider multiviewLib, StereoDisparityProcessor stereoProcessor, MonoDisparityProcessorImpl monoProcessor, DisparityBitmapUtils postProcessor) {
        contextRef = new WeakReference<>(context);
        this.monoProcessor = monoProcessor;
        this.stereoProcessor = stereoProcessor;
        this.multiviewLib = multiviewLib;
        this.postProcessor = postProcessor;
    }

    /**
     * Creates a synthesis engine instance.
     *
     * @param context the context of the application using the engine.
     * @return the engine instance.
     */
    public static MultiviewSynthesizer2 createMultiviewSynthesizer(Context context) {
        // One native library instance is shared by the stereo, mono and post-processing helpers.
        NativeMultiviewLibImpl multiviewLib = new NativeMultiviewLibImpl();
        StereoDisparityProcessorImpl stereoProcessor = new StereoDisparityProcessorImpl(context, multiviewLib);
        MonoDisparityProcessorImpl monoProcessor = new MonoDisparityProcessorImpl(context, multiviewLib);
        DisparityBitmapUtils postProcessor = new DisparityBitmapUtils(multiviewLib);

        return new MultiviewSynthesizer2(context, multiviewLib, stereoProcessor, monoProcessor, postProcessor);
    }

    /**
     * Works on a copy. If the multiplier is null or not positive, the copy is returned untouched.
     */
    public MultiviewImage applyDepthOfField(MultiviewImage multiviewImage) {
        MultiviewImage processed = new MultiviewImage(multiviewImage);
        if (processed.getDepthOfFieldMultiplier() == null || processed.getDepthOfFieldMultiplier() <= 0) {
            return processed;
        }

        // Disparity is populated first so gain and convergence are set before they are read below.
        // The view list is then rebuilt from the populated views, which carry the disparity.
        processed = populateDisparityMaps(processed);
        List<ViewPoint> populatedViews = new ArrayList<>(processed.getViewPoints());
        processed.getViewPoints().clear();

        // Throws NullPointerException if population left gain or convergence unset.
        float gain = Objects.requireNonNull(processed.getGain());
        float convergence = Objects.requireNonNull(processed.getConvergence());
        float depthOfFieldMultiplier = Objects.requireNonNull(processed.getDepthOfFieldMultiplier());

        for (ViewPoint viewPoint : populatedViews) {
            Bitmap albedo = viewPoint.getAlbedo();

            if (depthOfFieldMultiplier > 0) {
                final Context context = contextRef.get();
                if (context == null) return null;

                // A DofProcessor is sized to each view's albedo and released after that view.
                // Views without disparity keep their original albedo.
                DofProcessor dofProcessor = new DofProcessor(context, albedo.getWidth(), albedo.getHeight());

                Bitmap disparity = viewPoint.getDisparity();

                if (disparity != null) {
                    albedo = dofProcessor.process(albedo, disparity, gain, convergence, depthOfFieldMultiplier);
                }

                dofProcessor.release();
            }

            ViewPoint processedView = new ViewPoint(viewPoint);
            processedView.setAlbedo(albedo);
            processed.getViewPoints().add(processedView);
        }
        // Cleared so a second applyDepthOfField call on the result returns it without blurring
        // again.
        processed.setDepthOfFieldMultiplier(null);
        return processed;
    }


    public Pair<Float, Float> getDisparityMinMax(MultiviewImage multiviewImage) {

        MultiviewImage processed = MultiviewImageUtil.reconvergeCAIImageAndDisparity(multiviewImage);

        // The native call returns {min, max}, computed on the reconverged image.
        float[] minMax = multiviewLib.getDisparityMinMax(processed);

        return new Pair<>(minMax[0], minMax[1]);
    }


    public void initializeStereoDisparityNN() {
        stereoProcessor.initializeStereoDisparityNN();
    }

    /**
     * Get whether Neural Disparity is being used or not.
     * @return true if Neural Disparity is being used for stereo image synthesis, false otherwise.
     */
    public boolean isUsingNeuralDisparity() {
        return useNeuralDisparity;
    }

    /**
     * Ensures that the instance's disparity maps are populated.
     *
     * @param multiviewImage the image to populate
     * @return an image with disparity maps. This may not be a deep-copy of the
     * input image.
     */
    public MultiviewImage populateDisparityMaps(final MultiviewImage multiviewImage) {
        // Fix images that have gain/convergence set
        MultiviewImage processed = MultiviewImageUtil.reconvergeCAIImageAndDisparity(multiviewImage);
        // Returns early when neither disparity nor gain/convergence needs estimating.
        boolean requireStereoDisparity = MultiviewImageUtil.requiresDisparityMapEstimate(processed);

        if (!requireStereoDisparity && !MultiviewImageUtil.requiresGainConvergenceEstimate(processed)){
            return processed;
        }
        // Single-view images take the mono path when a mono processor exists; everything else goes
        // to the stereo processor.
        if (monoProcessor!=null && MultiviewImageUtil.checkHasSingleView(processed)) {
            return monoProcessor.populateDisparityMap(processed);
        }
        // The stereo step may fill the same object, so the preset values are kept before it runs.
        Float convergence = processed.getConvergence();
        Float gain = processed.getGain();
        MultiviewImage result = stereoProcessor.populateDisparityMap(processed, useNeuralDisparity, requireStereoDisparity);

        // Gain and convergence already set on the input override the values the stereo step
        // produced.
        if (convergence!=null) {
            result.setConvergence(convergence);
        }
        if (gain!=null) {
            result.setGain(gain);
        }

        return result;
    }

    /**
     * Set whether a CAI image should be synthesized with Neural Disparity or not.
     *
     * @param useNeuralDisparity true if Neural Disparity will be used, false otherwise.
     * @return Returns whether Neural Disparity is used or not.
     */
    public boolean setUsingNeuralDisparity(boolean useNeuralDisparity) {
        this.useNeuralDisparity = useNeuralDisparity;
        return useNeuralDisparity;
    }

    public native void nativeCrash();

    /**
     * <p>Synthesizes an eight view image from the provided multiview image.</p>
     * <p>
     * See Java synth function below. Recommended Java call: synthesizeViews(multiviewImage, 8)
     * </p>
     *
     * @param multiviewImage
     * @return the eight view image
     */
    public MultiviewImage synthesizeEightViews(MultiviewImage multiviewImage) {
        return synthesizeViews(multiviewImage, 8);
    }

    /**
     * <p>Synthesizes a four view image from the provided multiview image.</p>
     * <p> See Java synth function below. Recommended Java call: synthesizeViews(multiviewImage, 4)</p>
     *
     * @param multiviewImage
     * @return the four view image
     */
    public MultiviewImage synthesizeFourViews(MultiviewImage multiviewImage) {
        return synthesizeViews(multiviewImage, 4);
    }


    /**
     * <p>Synthesize using an evenly spaced pattern.</p>
     *
     * @return Native Synthesis results
     */
    public MultiviewImage synthesizeViews(MultiviewImage multiviewImage, int numViewsToSynth, boolean... optionalArg) {
        // An input that already has at least numViewsToSynth views is returned as is, with no
        // synthesis.
        if (numViewsToSynth < 1) {
            throw new IllegalArgumentException("Number of views cannot be less than 1.");
        }

        if (multiviewImage.getViewPoints().size() >= numViewsToSynth) {
            return multiviewImage;
        }
        float[] pattern = new float[numViewsToSynth];
        // Native code fills all numViewsToSynth slots of the pattern.
        multiviewLib.getEvenlySpacedViewpointPatternFixedFov(pattern);
        // optionalArg[0] is useDragPixel and defaults to true; any further values are ignored.
        if (optionalArg.length == 0) {
            return synthesizeViews(multiviewImage, pattern, 0, true);
        } else {
            return synthesizeViews(multiviewImage, pattern, 0, optionalArg[0]);
        }
    }


    /* ***************************  Bitmap conversion methods ************************************ */

    /**
     * <p>Converts the eight view image to tiled missive.</p>
     *
     * @param multiviewImage
     * @return the eight view tiled images missive.
     */
    public Bitmap toOctBitmap(MultiviewImage multiviewImage) {
        multiviewImage = synthesizeEightViews(multiviewImage);

        // Exactly 8 views are required. An input with more than 8 is returned unchanged above and
        // fails here.
        if (multiviewImage.getViewPoints().size() != 8) {
            throw new IllegalStateException();
        }
        return toTiledBitmap(multiviewImage);
    }

    /**
     * <p> Converts the four view images to tiled missive.</p>
     *
     * @param multiviewImage
     * @return the four view tiled images missive.
     */
    public Bitmap toQuadBitmap(MultiviewImage multiviewImage) {
        MultiviewImage multiviewQuadImage = synthesizeFourViews(multiviewImage);
        if (multiviewQuadImage.getViewPoints().size() != 4) {
            throw new IllegalStateException();
        }

        // The synthesized views must also match the input's size.
        if (!MultiviewImageUtil.checkSizeMatch(multiviewQuadImage, multiviewImage)) {
            throw new IllegalStateException();
        }

        return toTiledBitmap(multiviewQuadImage);
    }


    /**
     * Every albedo must match the first view's resolution. Bitmaps are converted to ARGB_8888
     * before native tiling.
     */
    public Bitmap toTiledBitmap(MultiviewImage multiviewImage) {
        List<ViewPoint> viewPoints = multiviewImage.getViewPoints();

        if (viewPoints.size() == 0) {
            throw new IllegalArgumentException("Number of views cannot be less than 1.");
        }
        int width = viewPoints.get(0).getAlbedo().getWidth();
        int height = viewPoints.get(0).getAlbedo().getHeight();
        for (ViewPoint viewPoint : viewPoints) {
            if (viewPoint.getAlbedo().getWidth() != width || viewPoint.getAlbedo().getHeight() != height) {
                throw new IllegalArgumentException("Albedos must be of same resolution");
            }
        }

        MultiviewImageUtil.convertToARGB_8888(multiviewImage);
        return multiviewLib.toTiledBitmap(multiviewImage);
    }


    /**
     * Synthesize Images from list of views
     *
     * @param multiviewImage Input images
     * @param pattern        is a list of floats that represents the view parameters
     * @param orientation    passed on to the native synthesis
     * @return the synthesized multiview image
     */
    public MultiviewImage synthesizeViews(MultiviewImage multiviewImage, float[] pattern, float orientation, boolean useDragPixel) {
        multiviewImage = MultiviewImageUtil.reconvergeCAIImageAndDisparity(multiviewImage);

        if (pattern.length < 1) {
            throw new IllegalArgumentException("Number of views cannot be less than 1.");
        }

        // make a deep copy
        MultiviewImage copy = new MultiviewImage();
        for (ViewPoint viewPoint : multiviewImage.getViewPoints()) {
            Bitmap albedo = Bitmap.createBitmap(viewPoint.getAlbedo());
            Bitmap disparity = viewPoint.getDisparity() != null ? Bitmap.createBitmap(viewPoint.getDisparity()) : null;

            ViewPoint copyPoint = new ViewPoint(albedo, disparity, viewPoint.getLocation().x, viewPoint.getLocation().y);
            copy.getViewPoints().add(copyPoint);
        }
        copy.setGain(multiviewImage.getGain());
        copy.setConvergence(multiviewImage.getConvergence());
        copy.setDisparitySource(multiviewImage.getDisparitySource());
        copy.setDepthOfFieldMultiplier(multiviewImage.getDepthOfFieldMultiplier());
        copy.setPreConvergence(multiviewImage.getPreConvergence());

        // Depth of field is applied before the single-view resize and before disparity estimation.
        copy = applyDepthOfField(copy);

        if (MultiviewImageUtil.checkHasSingleView(multiviewImage)) {
            // Single-view input is resized with 2880 before estimation; the synthesized views are
            // scaled back to the input's albedo size further down.
            copy.getViewPoints().get(0).setAlbedo(BitmapResizer.resize(copy.getViewPoints().get(0).getAlbedo(), 2880));
            copy.getViewPoints().get(0).setDisparity(BitmapResizer.resize(copy.getViewPoints().get(0).getDisparity(), 2880));
        }
        copy = populateDisparityMaps(copy);

        Objects.requireNonNull(postProcessor);

        Objects.requireNonNull(copy);

        // After population there must be one or two views, each with disparity, and the primary
        // view at (0, 0).
        if (copy.getViewPoints().size() < 1 || copy.getViewPoints().size() > 2)
            throw new IllegalArgumentException("We currently only support stereo or mono inputs.");

        for (ViewPoint viewPoint : copy.getViewPoints()) {
            if (viewPoint.getDisparity() == null) {
                throw new IllegalArgumentException("All input views must have disparity.");
            }
        }

        if (!copy.getViewPoints().get(0).getLocation().equals(0, 0)) {
            throw new IllegalStateException("The primary view is expected to be at the origin");
        }

        // Bitmaps are converted to ARGB_8888 before the native call.
        MultiviewImageUtil.convertToARGB_8888(copy);

        MultiviewImage synthesized = multiviewLib.synthesizeViews(copy, pattern, orientation, useDragPixel);

        // Undoes the single-view resize: every output view is scaled to the input's original
        // albedo size.
        if (MultiviewImageUtil.checkHasSingleView(multiviewImage)) {
            int width = multiviewImage.getViewPoints().get(0).getAlbedo().getWidth();
            int height = multiviewImage.getViewPoints().get(0).getAlbedo().getHeight();
            for (ViewPoint viewPoint : synthesized.getViewPoints()) {
                viewPoint.setAlbedo(Bitmap.createScaledBitmap(viewPoint.getAlbedo(), width, height, true));
            }
        }

        // The output always carries convergence 0 and gain 1, whatever the input had.
        synthesized.setConvergence(0f);
        synthesized.setGain(1f);

        return synthesized;
    }
}

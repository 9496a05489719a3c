package com.welterex.androidsdk.photoformat;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * A multiview (3D) image: its views, and the gain, convergence and depth-of-field multiplier
 * that the display and synthesis use. Unset values are null.
 */
public class MultiviewImage {
    private final List<ViewPoint> viewPoints = new ArrayList<>();
    private Float gain;
    private Float convergence;
    private Float depthOfFieldMultiplier;
    private Float preConvergence;
    private boolean isCAI;
    private DisparitySource disparitySource;

    public MultiviewImage() {
    }

    /** A copy with a list of its own that holds the same views, and the same other fields. */
    public MultiviewImage(MultiviewImage source) {
        viewPoints.addAll(source.viewPoints);
        gain = source.gain;
        convergence = source.convergence;
        depthOfFieldMultiplier = source.depthOfFieldMultiplier;
        preConvergence = source.preConvergence;
        isCAI = source.isCAI;
        disparitySource = source.disparitySource;
    }

    public List<ViewPoint> getViewPoints() {
        return viewPoints;
    }

    public Float getGain() {
        return gain;
    }

    public void setGain(Float gain) {
        this.gain = gain;
    }

    public Float getConvergence() {
        return convergence;
    }

    public void setConvergence(Float convergence) {
        this.convergence = convergence;
    }

    public Float getDepthOfFieldMultiplier() {
        return depthOfFieldMultiplier;
    }

    public void setDepthOfFieldMultiplier(Float depthOfFieldMultiplier) {
        this.depthOfFieldMultiplier = depthOfFieldMultiplier;
    }

    public Float getPreConvergence() {
        return preConvergence;
    }

    public void setPreConvergence(Float preConvergence) {
        this.preConvergence = preConvergence;
    }

    public boolean isCAI() {
        return isCAI;
    }

    public void setIsCAI(boolean isCAI) {
        this.isCAI = isCAI;
    }

    public DisparitySource getDisparitySource() {
        return disparitySource;
    }

    public void setDisparitySource(DisparitySource disparitySource) {
        this.disparitySource = disparitySource;
    }

    /**
     * Throws IllegalStateException unless there is a view, every view has an albedo of the first
     * view's size, and every disparity map has its albedo's aspect ratio (within 1%).
     */
    public void validateFields() {
        if (viewPoints.isEmpty()) {
            throw new IllegalStateException("A multiview image needs at least one view");
        }
        Bitmap first = viewPoints.get(0).getAlbedo();
        for (ViewPoint viewPoint : viewPoints) {
            Bitmap albedo = viewPoint.getAlbedo();
            if (albedo == null || first == null) {
                throw new IllegalStateException("Every view needs an albedo");
            }
            if (albedo.getWidth() != first.getWidth() || albedo.getHeight() != first.getHeight()) {
                throw new IllegalStateException("All views must have the same size");
            }
            float aspect = (float) albedo.getWidth() / albedo.getHeight();
            for (Bitmap map : new Bitmap[]{viewPoint.getDisparity(), viewPoint.getMonoDisparity()}) {
                if (map != null && Math.abs((float) map.getWidth() / map.getHeight() - aspect) > 0.01f * aspect) {
                    throw new IllegalStateException("A disparity map must have its view's aspect ratio");
                }
            }
        }
    }
}

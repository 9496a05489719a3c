package com.selvaria.depthview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The view that shows multiview content on the lightfield panel: what is drawn into its input
 * SurfaceTexture, as tiled views, is interlaced for the panel (or shown as one view in 2D).
 */
public class DepthView extends UnalignedDepthView {
    /** How the views are tiled in the input: a 2x2 grid of four, or 2 rows of four. */
    public enum ViewLayout { VIEW_2x2, VIEW_2x4 }

    public DepthView(Context context) {
        super(context);
    }

    public DepthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The input SurfaceTexture for four views tiled 2x2; see the two-argument form. */
    public void getInputSurfaceTexture(SurfaceTextureReadyCallback callback) {
        getInputSurfaceTexture(callback, ViewLayout.VIEW_2x2);
    }
}

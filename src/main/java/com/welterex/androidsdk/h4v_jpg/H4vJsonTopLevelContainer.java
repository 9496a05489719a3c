package com.welterex.androidsdk.h4v_jpg;

import com.welterex.androidsdk.photoformat.DisparitySource;

/** The JSON meta record of an H4V binary file (read and written with Gson). */
public class H4vJsonTopLevelContainer {
    public Float convergence;
    public Float gain;
    public Float depthOfField;
    public Float preConvergence;
    public boolean isCAI;
    public DisparitySource disparitySource;
    public H4vJsonCameraView[] views;
}

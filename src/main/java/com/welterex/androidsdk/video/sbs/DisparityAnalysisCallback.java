package com.welterex.androidsdk.video.sbs;

/** A callback which is used to report analysis data */
public interface DisparityAnalysisCallback {
    /**
     * Reports the re-convergence for the current frame.
     * @param backgroundDisparity The re-convergence computed for the frame.
     * @param confidence A value in the range [0.2, 1] signifying how confident the analysis is.
     */
    void onDisparityAnalysis(float backgroundDisparity, float confidence);
}

package com.welterex.androidsdk.sbs;

import com.welterex.androidsdk.photoformat.MultiviewImage;

/** Gives a stereo pair its disparity maps, gain and convergence. */
interface StereoDisparityProcessor {
    void initializeStereoDisparityNN();

    MultiviewImage populateDisparityMap(MultiviewImage image, boolean neuralStereoOption, boolean requestRecompute);
}

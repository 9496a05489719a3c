package com.welterex.androidsdk.photoformat;

/** Where an image's disparity maps came from; the names are stored in H4V files. */
public enum DisparitySource {
    UNKNOWN,
    NEURAL_2DTO3D,
    LEIA_STEREO,
    NEURAL_STEREO
}

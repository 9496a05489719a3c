/*
 * Modes the side-by-side frame pipeline can draw in; GO4V is what is reported before a pipeline
 * exists.
 */
package com.welterex.androidsdk.video.sbs;

public enum RenderMode {

    GO4V,

    STEREO,

    DISPARITY,

    PASSTHRU
}

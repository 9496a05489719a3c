/*
 * Chooses the network input size by orientation: 224x128 for LANDSCAPE and 128x224 for PORTRAIT,
 * with the same model resource.
 */
package com.welterex.androidsdk.video.sbs;

/** Enumerates the shapes of a model */
public enum TextureShape {
    LANDSCAPE(SbsModelDef.DISPARITY_NN_c075ccc_LANDSCAPE),

    PORTRAIT(SbsModelDef.DISPARITY_NN_c075ccc_PORTRAIT);

    final SbsModelDef modelDef;
    TextureShape(SbsModelDef modelDef) {
        this.modelDef = modelDef;
    }
}

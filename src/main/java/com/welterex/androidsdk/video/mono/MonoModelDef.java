package com.welterex.androidsdk.video.mono;

import com.welterex.androidsdk.R;

/**
 * Collection of model definitions for the MiDaS Tf8 Network
 */
public enum MonoModelDef {

  MODEL_256_256(256, 256, R.raw.f2d3d_run430_id100);

  public final int mInputWidth;
  public final int mInputHeight;
  public final int mModelRes;

  /**
   * Network input width and height, and the raw resource holding the model.
   */
  MonoModelDef(int inputWidth, int inputHeight, int model) {
    mInputWidth = inputWidth;
    mInputHeight = inputHeight;
    mModelRes = model;
  }
}

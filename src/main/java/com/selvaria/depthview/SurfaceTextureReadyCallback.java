package com.selvaria.depthview;

import android.graphics.SurfaceTexture;

/** Receives the input SurfaceTexture of a depth view once it exists. */
public interface SurfaceTextureReadyCallback {
    void onSurfaceTextureReady(SurfaceTexture surfaceTexture);
}

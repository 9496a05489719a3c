package com.selvaria.depthview;

import android.graphics.SurfaceTexture;

/** A SurfaceTexture that remembers the buffer size it was given (0 before that). */
public class MeasuringSurfaceTexture extends SurfaceTexture {
    private int mWidth;
    private int mHeight;

    public MeasuringSurfaceTexture(int texName) {
        super(texName);
    }

    @Override
    public void setDefaultBufferSize(int width, int height) {
        super.setDefaultBufferSize(width, height);
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}

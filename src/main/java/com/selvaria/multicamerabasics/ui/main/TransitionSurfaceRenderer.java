/*
 * GL renderer that animates a bitmap through BlurryAnimationRenderer. updateBitmap stores a bitmap
 * and resets the frame counter, and the next onDrawFrame hands the bitmap over on the GL thread.
 * Each frame then clears to opaque black and renders at time frameIndex/60. Nothing is rendered
 * until updateBitmap has been called at least once.
 */
package com.selvaria.multicamerabasics.ui.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.welterex.rectification.BlurryAnimationRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TransitionSurfaceRenderer implements GLSurfaceView.Renderer {
    private final Context mContext;
    private final int mWidth;
    private final int mHeight;
    private boolean mTextureReady = false;
    private Bitmap mPendingBitmap = null;

    private BlurryAnimationRenderer mBlurryAnimationRenderer;

    private int mFrameIndex = 0;

    public TransitionSurfaceRenderer(Context context, int width, int height) {
        mContext = context;
        mWidth = width;
        mHeight = height;
    }

    public void updateBitmap(Bitmap bitmap) {
        mPendingBitmap = bitmap;
        mTextureReady = true;
        mFrameIndex = 0;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Built lazily inside onDrawFrame, so construction happens on the GL thread while its
        // context is current.
        if (mBlurryAnimationRenderer == null) {
            mBlurryAnimationRenderer = new BlurryAnimationRenderer(mContext);
        }

        if (mTextureReady && mPendingBitmap != null) {
            mBlurryAnimationRenderer.setBitmap(mPendingBitmap);
            mPendingBitmap = null;
        }

        ++mFrameIndex;

        GLES20.glClearColor(0.f, 0.f, 0.f, 1.f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (mTextureReady) {
            // Time is frames divided by 60; for example, frame 120 gives 2.0. The size used comes
            // from the constructor, not from onSurfaceChanged.
            mBlurryAnimationRenderer.render(mWidth, mHeight, mFrameIndex / 60.f);
        }
    }
}

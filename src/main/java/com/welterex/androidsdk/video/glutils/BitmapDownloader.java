package com.welterex.androidsdk.video.glutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Size;

import com.selvaria.depthview.FrameBufferTexture;
import com.welterex.androidsdk.R;
import com.welterex.rectification.util.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Renders an input texture through a fragment shader into an offscreen target of bitmapCount
 * tiles side by side, then reads the tiles back into bitmaps.
 */
public class BitmapDownloader {
    protected final Bitmap[] mDownloadBitmaps;
    protected final FullScreenRenderer mFullScreenRenderer;
    protected final int mDisparityMapWidth;
    protected final int mDisparityMapHeight;
    private final FrameBufferTexture mFrameBuffer;
    private final ByteBuffer mPixels;

    public BitmapDownloader(Context context, Size tileSize, int bitmapCount, int fragmentShaderRawRes, int pixelCount) {
        mDisparityMapWidth = tileSize.getWidth();
        mDisparityMapHeight = tileSize.getHeight();
        mDownloadBitmaps = new Bitmap[bitmapCount];
        for (int i = 0; i < bitmapCount; i++) {
            mDownloadBitmaps[i] = Bitmap.createBitmap(mDisparityMapWidth, mDisparityMapHeight, Bitmap.Config.ARGB_8888);
        }
        mFullScreenRenderer = new FullScreenRenderer(context, R.raw.vertex, fragmentShaderRawRes);
        mFrameBuffer = new FrameBufferTexture(mDisparityMapWidth * bitmapCount, mDisparityMapHeight, false);
        mPixels = ByteBuffer.allocateDirect(pixelCount * 4).order(ByteOrder.nativeOrder());
    }

    /** Binds the offscreen target and the program, with the input texture on unit 0. */
    protected void prerender(int textureTarget, int textureId) {
        FrameBufferTexture.useframebuffer(mFrameBuffer);
        GLES20.glViewport(0, 0, mFrameBuffer.getResolution().x, mFrameBuffer.getResolution().y);
        mFullScreenRenderer.prerender();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        GlUtils.checkGlError();
    }

    /** Reads a region of the offscreen target into dst, which has the region's size. */
    protected void readPixels(int x, int y, int width, int height, Bitmap dst) {
        mPixels.rewind();
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mPixels);
        GlUtils.checkGlError();
        mPixels.rewind();
        mPixels.limit(width * height * 4);
        dst.copyPixelsFromBuffer(mPixels);
        mPixels.clear();
    }

    protected void postrender() {
        FrameBufferTexture.useframebuffer(null);
    }

    public void release() {
        mFrameBuffer.freeBuffers();
        mFullScreenRenderer.release();
    }
}

package com.welterex.rectification.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.welterex.androidsdk.video.glutils.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GlUtils {

    private GlUtils() {}

    /**
     * Throws on the first pending GL error. glGetError returns one flag per call, so other flags
     * may still be pending.
     */
    public static void checkGlError() {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new IllegalStateException(String.format("GL ERROR 0x%x", error));
        }
    }

    /** Reads the current framebuffer back into a new bitmap, top row first. */
    public static Bitmap readBitmap(int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        Bitmap upsideDown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        buffer.rewind();
        upsideDown.copyPixelsFromBuffer(buffer);
        Matrix flip = new Matrix();
        flip.preScale(1f, -1f);
        return Bitmap.createBitmap(upsideDown, 0, 0, width, height, flip, false);
    }

    /** Uploads the bitmap into textureToReuse, or into a new texture when it is null. */
    public static Texture uploadTexture(Bitmap bitmap, Texture textureToReuse) {
        Texture texture = textureToReuse != null ? textureToReuse : new Texture();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getHandle());
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        checkGlError();
        return texture;
    }

    /**
     * Uploads the bitmap into a new GL_TEXTURE_2D, clamped to its edges, and returns its name.
     * With mipmap the mip chain is built for blurs that read coarser levels; linear filters
     * between texels instead of taking the nearest.
     */
    public static int uploadTexture(Bitmap bitmap, boolean mipmap, boolean linear) {
        int texture = new Texture().getHandle();
        int filter = linear ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                mipmap ? (linear ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_NEAREST_MIPMAP_NEAREST) : filter);
        if (mipmap) {
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        }
        checkGlError();
        return texture;
    }
}

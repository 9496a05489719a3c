/*
 * Draws a bitmap through a blur-animation fragment shader onto the current GL surface. The
 * constructor needs a current GL context: it fills a two-triangle quad that covers clip space,
 * builds the program and looks up the position and texture-coordinate attributes. setBitmap
 * replaces the sampled texture. Each render call sets the viewport, clears, binds the quad and the
 * texture, passes the blur time and the surface size as uniforms, and draws six vertices. release
 * frees the program and the texture.
 */
package com.welterex.rectification;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES32;
import android.opengl.GLUtils;

import com.selvaria.camera.R;
import com.welterex.rectification.util.GlUtils;
import com.welterex.rectification.util.ShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Renderer for a blur animation over a bitmap.
 *
 * It renders a single large quad over the entire surface and samples from the bitmap, which
 * has been loaded in as a texture.
 */
public class BlurryAnimationRenderer {

    private final ShaderProgram mProgram;
    /**
     * -1 means no texture exists yet or the last one was deleted.
     */
    private int mTextureId = -1;
    private final int mPositionLocation;
    private final int mTextureLocation;

    private static final int FLOAT_SIZE_BYTES = 4;
    /**
     * Each vertex is five floats, three for position then two for texture coordinates, so 20
     * bytes.
     */
    private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
    private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    /**
     * Counted in floats, not bytes, because it positions the FloatBuffer.
     */
    private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;

    /**
     * Direct and in native byte order so that GL can read it outside the Java heap; sized for six
     * vertices.
     */
    private final FloatBuffer mTriangleVertices = ByteBuffer.allocateDirect(
            TRIANGLE_VERTICES_DATA_STRIDE_BYTES * 6)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();

    public BlurryAnimationRenderer(Context context) {
        // V runs from 1 at the bottom to 0 at the top, so the bitmap's first row, uploaded first,
        // appears at the top of the surface.
        final float[] vertexData = {
                // X, Y, Z, U, V
                -1.0f, -1.0f, 0f, 0.f, 1f,
                1.0f, -1.0f, 0f, 1.f, 1f,
                -1.0f, 1.0f, 0f, 0.f, 0f,

                1.f, 1.f, 0f, 1.f, 0f,
                1.f, -1.f, 0f, 1f, 1f,
                -1.0f, 1.0f, 0f, 0f, 0f,
        };
        mTriangleVertices.put(vertexData).position(0);

        GLES32.glClearColor(1, 0, 1, 1);
        // With culling off, the winding order of the two triangles doesn't matter.
        GLES32.glDisable(GLES32.GL_CULL_FACE);

        mProgram = new ShaderProgram(context, R.raw.vertex_rectification, R.raw.blurry_animation);
        GlUtils.checkGlError();
        mPositionLocation = GLES32.glGetAttribLocation(mProgram.getHandle(), "aPosition");
        GlUtils.checkGlError();
        mTextureLocation = GLES32.glGetAttribLocation(mProgram.getHandle(), "aTextureCoord");
        GlUtils.checkGlError();
    }

    public void setBitmap(Bitmap b) {
        // The previous texture is deleted first, so repeated calls keep only one texture alive.
        if (mTextureId >= 0) {
            int[] texIDs = {mTextureId};
            GLES32.glDeleteTextures(1, texIDs, 0);
            mTextureId = -1;
        }

        int[] textures = new int[1];
        GLES32.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, mTextureId);
        GLUtils.texImage2D(GLES32.GL_TEXTURE_2D, 0, b, 0);
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR);
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR);
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_WRAP_S, GLES32.GL_MIRRORED_REPEAT);
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_WRAP_T, GLES32.GL_MIRRORED_REPEAT);
        // This replaces the linear min filter set above with trilinear mipmapping, and the mipmaps
        // generated next give that filter its lower levels.
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR_MIPMAP_LINEAR);

        GLES32.glGenerateMipmap(GLES32.GL_TEXTURE_2D);
    }

    public void render(int surfaceWidth, int surfaceHeight, float blurTimeSeconds) {
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        GLES32.glClear(GLES32.GL_COLOR_BUFFER_BIT | GLES32.GL_DEPTH_BUFFER_BIT);

        GLES32.glUseProgram(mProgram.getHandle());
        GlUtils.checkGlError();

        // One buffer feeds both attributes: it is positioned at float 0 for position and at float
        // 3 for texture coordinates, and the 20-byte stride steps from one vertex to the next.
        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
        GLES32.glVertexAttribPointer(mPositionLocation, 3, GLES32.GL_FLOAT, false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        GlUtils.checkGlError();

        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
        GLES32.glEnableVertexAttribArray(mPositionLocation);
        GlUtils.checkGlError();
        GLES32.glVertexAttribPointer(mTextureLocation, 2, GLES32.GL_FLOAT, false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        GlUtils.checkGlError();
        GLES32.glEnableVertexAttribArray(mTextureLocation);
        GlUtils.checkGlError();

        // Uniform locations are looked up on every call. The sampler is set to unit 0, the unit
        // that is active when the texture is bound.
        final int texUniformLocation = GLES32.glGetUniformLocation(mProgram.getHandle(), "blurTex");
        GLES32.glActiveTexture(GLES32.GL_TEXTURE0);
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_WRAP_S, GLES32.GL_MIRRORED_REPEAT);
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_WRAP_T, GLES32.GL_MIRRORED_REPEAT);

        GlUtils.checkGlError();
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, mTextureId);
        GlUtils.checkGlError();
        GLES32.glUniform1i(texUniformLocation, 0);
        GlUtils.checkGlError();

        final int uTimeLocation = GLES32.glGetUniformLocation(mProgram.getHandle(), "uBlurTimeSec");
        GLES32.glUniform1f(uTimeLocation, blurTimeSeconds);
        GlUtils.checkGlError();

        final int uScreenWidthLocation = GLES32.glGetUniformLocation(mProgram.getHandle(), "uSurfaceWidth");
        // Width and height reach the shader as floats.
        GLES32.glUniform1f(uScreenWidthLocation, surfaceWidth);
        GlUtils.checkGlError();
        final int uScreenHeightLocation = GLES32.glGetUniformLocation(mProgram.getHandle(), "uSurfaceHeight");
        GLES32.glUniform1f(uScreenHeightLocation, surfaceHeight);
        GlUtils.checkGlError();

        // Six vertices, two triangles, fill the viewport.
        GLES32.glDrawArrays(GLES32.GL_TRIANGLES, 0, 6);
        GlUtils.checkGlError();
    }

    public void release() {
        mProgram.release();
        // The texture of the last setBitmap goes with the program.
        if (mTextureId >= 0) {
            GLES32.glDeleteTextures(1, new int[]{mTextureId}, 0);
            mTextureId = -1;
        }
    }

}

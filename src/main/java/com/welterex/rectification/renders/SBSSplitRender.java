/*
 * Draws each frame that arrives on a SurfaceTexture onto an output surface with OpenGL ES. The
 * constructor builds a GL context on the output surface, two shader programs and one texture name,
 * then releases the context and registers a frame listener on renderHandler that does all the
 * drawing. Each frame is drawn as a full-screen quad, either through the split program with a side
 * uniform or, in dual mode, through the full-frame program. side is the only state shared between
 * selectSideToBeRendered and the listener, and release undoes what the constructor set up.
 */
package com.welterex.rectification.renders;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES32;
import android.os.Handler;
import android.view.Surface;

import com.selvaria.camera.R;
import com.welterex.androidsdk.video.glutils.InputSurface;
import com.welterex.rectification.PreviewRenderMode;
import com.welterex.rectification.util.GlUtils;
import com.welterex.rectification.util.ShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SBSSplitRender {

    private static final int FLOAT_SIZE_BYTES = 4;
    /**
     * Each vertex is five floats, so the stride is 20 bytes; the two offsets below are counted in
     * floats, because they are used as buffer positions, not byte offsets.
     */
    private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
    private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;
    /**
     * Two triangles covering the whole viewport, six vertices in all; V runs opposite to Y, so the
     * top edge (Y = 1) samples V = 0 and the bottom edge (Y = -1) samples V = 1.
     */
    private static final float[] mTriangleVerticesData = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0.f, 1.f,
            1.0f, -1.0f, 0, 1.f, 1.f,
            -1.0f, 1.0f, 0, 0.f, 0.f,
            1.0f, 1.0f, 0, 1.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 1.f,
            -1.0f, 1.0f, 0, 0.f, 0.f,
    };
    private final FloatBuffer mTriangleVertices;
    private final ShaderProgram mShaderProgram;
    private final ShaderProgram mShaderProgram1;
    private final int maPositionHandle;
    private final int maTextureHandle;


    private final int maTextureHandle1;
    private final int maPositionHandle1;

    private final int mSideHandle;

    // Kept for release.
    private final SurfaceTexture mSurfaceTexture;
    private final InputSurface mInputSurface;
    private final int[] mTextures = new int[1];

    /**
     * 0 draws the split program with side 0, 1 draws it with side 1, and 2 draws the full-frame
     * program; it is read once per frame, so a change shows from the next frame on.
     */
    private int side = 0;

    public SBSSplitRender(Context context, SurfaceTexture surfaceTexture, Surface surface, Handler renderHandler) {
        // glVertexAttribPointer needs a direct buffer in native byte order; position(0) rewinds it
        // after the put so reads start at the first vertex.
        mTriangleVertices = ByteBuffer.allocateDirect(mTriangleVerticesData.length
                * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTriangleVertices.put(mTriangleVerticesData).position(0);

        // create GL context on the output surface
        InputSurface inputSurface = new InputSurface(surface);
        mInputSurface = inputSurface;
        mSurfaceTexture = surfaceTexture;
        inputSurface.makeCurrent();

        // Create shader program and attribute locations
        mShaderProgram = new ShaderProgram(context, R.raw.vertex_rectification, R.raw.sbs_split_fragment_shader);
        maPositionHandle = GLES32.glGetAttribLocation(mShaderProgram.getHandle(), "aPosition");
        GlUtils.checkGlError();

        maTextureHandle = GLES32.glGetAttribLocation(mShaderProgram.getHandle(), "aTextureCoord");
        GlUtils.checkGlError();
        mSideHandle = GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "side");
        GlUtils.checkGlError();


        // Full-frame program used for dual mode
        mShaderProgram1 = new ShaderProgram(context, R.raw.vertex_rectification, R.raw.full_screen_shader);
        maPositionHandle1 = GLES32.glGetAttribLocation(mShaderProgram1.getHandle(), "aPosition");
        GlUtils.checkGlError();

        maTextureHandle1 = GLES32.glGetAttribLocation(mShaderProgram1.getHandle(), "aTextureCoord");
        GlUtils.checkGlError();

        // Create GL textures
        final int[] texturesToCreate = mTextures;
        GLES20.glGenTextures(1, texturesToCreate, 0);
        GlUtils.checkGlError();

        // The context is released from this thread so the listener can make it current on the
        // renderHandler thread, since an EGL context is current on only one thread at a time.
        inputSurface.makeUnCurrent();

        surfaceTexture.setOnFrameAvailableListener(surfaceTexture1 -> {
            inputSurface.makeCurrent();
            GLES20.glViewport(0, 0, inputSurface.getWidth(), inputSurface.getHeight());
            GlUtils.checkGlError();
            GLES32.glClearColor(0f, 0f, 0f, 1f);
            GLES32.glClear(GLES32.GL_COLOR_BUFFER_BIT | GLES32.GL_DEPTH_BUFFER_BIT);
            GlUtils.checkGlError();

            // updateTexImage needs the SurfaceTexture attached to the current context; the detach
            // at the end of the callback lets the next frame's attach succeed.
            surfaceTexture1.attachToGLContext(texturesToCreate[0]);
            surfaceTexture1.updateTexImage();

            GLES32.glActiveTexture(GLES32.GL_TEXTURE0);
            // SurfaceTexture frames are external images, so the texture is bound to
            // GL_TEXTURE_EXTERNAL_OES rather than GL_TEXTURE_2D.
            GLES32.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texturesToCreate[0]);
            GlUtils.checkGlError();

            // Point the vertex buffer at the position data
            mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);

            // Positions are read from float 0 and texture coordinates from float 3 of each 20-byte
            // vertex; the rewind just above matters because the previous frame left the buffer at
            // float 3.
            if(side != 2 ) {
                GLES32.glUseProgram(mShaderProgram.getHandle());
                GlUtils.checkGlError();
                // side is passed as a float, 0 or 1 on this branch.
                GLES32.glUniform1f(GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "side"), side);
                GlUtils.checkGlError();
                GLES32.glVertexAttribPointer(maPositionHandle, 3, GLES32.GL_FLOAT, false,
                        TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
                GlUtils.checkGlError();

                mTriangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
                GLES32.glEnableVertexAttribArray(maPositionHandle);
                GlUtils.checkGlError();
                GLES32.glVertexAttribPointer(maTextureHandle, 2, GLES32.GL_FLOAT, false,
                        TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
                GlUtils.checkGlError();
                GLES32.glEnableVertexAttribArray(maTextureHandle);
            }else{

                GLES32.glUseProgram(mShaderProgram1.getHandle());
                GlUtils.checkGlError();

                GLES32.glVertexAttribPointer(maPositionHandle1, 3, GLES32.GL_FLOAT, false,
                        TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
                GlUtils.checkGlError();
                mTriangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);

                GLES32.glEnableVertexAttribArray(maPositionHandle1);
                GlUtils.checkGlError();

                GLES32.glVertexAttribPointer(maTextureHandle1, 2, GLES32.GL_FLOAT, false,
                        TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
                GlUtils.checkGlError();
                GLES32.glEnableVertexAttribArray(maTextureHandle1);

            }

            GlUtils.checkGlError();


            // 30 floats / 5 per vertex = 6 vertices, the two triangles of the quad.
            GLES32.glDrawArrays(GLES32.GL_TRIANGLES, TRIANGLE_VERTICES_DATA_POS_OFFSET, mTriangleVerticesData.length / 5);
            GlUtils.checkGlError();

            GLES32.glDisable(GLES32.GL_CULL_FACE);
            surfaceTexture1.detachFromGLContext();
            inputSurface.swapBuffers();

            inputSurface.makeUnCurrent();
        }, renderHandler);
    }

    /**
     * Stops drawing frames and frees the programs, the texture name and the output's GL context.
     * Call it on the renderHandler thread, where the frames are drawn.
     */
    public void release() {
        // The listener is removed first so no frame is drawn with the programs and texture freed
        // below; the context must be current for those deletes.
        mSurfaceTexture.setOnFrameAvailableListener(null);
        mInputSurface.makeCurrent();
        mShaderProgram.release();
        mShaderProgram1.release();
        GLES20.glDeleteTextures(1, mTextures, 0);
        mInputSurface.makeUnCurrent();
        mInputSurface.release();
    }

    public void selectSideToBeRendered(PreviewRenderMode mode){
        switch (mode){
            case MAIN:
                this.side = 0;
                break;
            case AUX:
                this.side = 1;
                break;
            case DUAL:
                this.side = 2;
                break;
            // Any other mode leaves the previously chosen side in place.
            default:
                break;
        }
    }
}

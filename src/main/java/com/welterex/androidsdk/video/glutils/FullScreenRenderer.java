package com.welterex.androidsdk.video.glutils;

import android.content.Context;
import android.opengl.GLES20;

import com.welterex.rectification.util.GlUtils;
import com.welterex.rectification.util.ShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a full-screen quad with a program built from a vertex and a fragment raw resource. The
 * caller binds its textures and sets its uniforms between prerender() and render().
 */
public class FullScreenRenderer {
    // X, Y, Z, U, V; V is 0 at the top of the screen.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f, 1f,
            1f, -1f, 0f, 1f, 1f,
            -1f, 1f, 0f, 0f, 0f,
            1f, 1f, 0f, 1f, 0f,
            1f, -1f, 0f, 1f, 1f,
            -1f, 1f, 0f, 0f, 0f,
    };
    private static final int STRIDE = 5 * 4;

    private final ShaderProgram mProgram;
    private final FloatBuffer mVertices;

    public FullScreenRenderer(Context context, int vertexRawRes, int fragmentRawRes) {
        mProgram = new ShaderProgram(context, vertexRawRes, fragmentRawRes);
        mVertices = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertices.put(QUAD).position(0);
    }

    public int getProgram() {
        return mProgram.getHandle();
    }

    /** Makes the program current and feeds the quad to aPosition and aTextureCoord. */
    public void prerender() {
        int program = mProgram.getHandle();
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mVertices.position(0);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, STRIDE, mVertices);
        GLES20.glEnableVertexAttribArray(position);
        mVertices.position(3);
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, STRIDE, mVertices);
        GLES20.glEnableVertexAttribArray(textureCoord);
        GlUtils.checkGlError();
    }

    public void render() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        GlUtils.checkGlError();
    }

    public void release() {
        mProgram.release();
    }
}

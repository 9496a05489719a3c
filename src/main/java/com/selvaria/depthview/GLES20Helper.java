package com.selvaria.depthview;

import android.content.Context;
import android.opengl.GLES20;

import com.welterex.androidsdk.video.glutils.Texture;
import com.welterex.rectification.util.GlUtils;
import com.welterex.rectification.util.ShaderProgram;

import java.nio.FloatBuffer;

/** GL ES 2.0 helpers of the depth view: programs, textures and uniforms set by name. */
public final class GLES20Helper {
    private GLES20Helper() {
    }

    public static void checkGlError() {
        GlUtils.checkGlError();
    }

    public static void checkGlError(String message) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new IllegalStateException(message + String.format(": GL ERROR 0x%x", error));
        }
    }

    /** A new texture name, left unbound so that it can become a 2D or an external texture. */
    public static int createNewGlTexture() {
        return new Texture().getHandle();
    }

    /** Ids of zero or below stand for no texture and are ignored. */
    public static void deleteATexture(int id) {
        if (id > 0) {
            GLES20.glDeleteTextures(1, new int[]{id}, 0);
        }
    }

    public static int buildAProgram(Context context, int vertexRawRes, int fragmentRawRes) {
        return new ShaderProgram(context, vertexRawRes, fragmentRawRes).getHandle();
    }

    public static void loadFloatIntoProgramUniform(int program, String name, float value) {
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, name), value);
    }

    public static void loadFloatBuffer2IntoProgramUniform(int program, String name, float[] vec2) {
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(program, name), 1, vec2, 0);
    }

    public static void loadFloatBuffer4IntoProgramUniform(int program, String name, float[] vec4) {
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, name), 1, vec4, 0);
    }

    /**
     * Loads a 4x4 matrix. ES 2.0 takes no transpose flag, so a row-major matrix (transpose true)
     * is transposed here into the column-major order GLSL reads.
     */
    public static void loadMatIntoProgramUniform(int program, String name, float[] mat4, boolean transpose) {
        float[] columnMajor = mat4;
        if (transpose) {
            columnMajor = new float[16];
            android.opengl.Matrix.transposeM(columnMajor, 0, mat4, 0);
        }
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, name), 1, false, columnMajor, 0);
    }

    public static void loadIntIntoProgramUniform(int program, String name, int value) {
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), value);
    }

    public static void loadFloatArrayIntoProgramUniform(int program, String name, float[] values) {
        GLES20.glUniform1fv(GLES20.glGetUniformLocation(program, name), values.length, values, 0);
    }

    public static void loadFloatBufferIntoProgramAttribute(int program, String attribName, FloatBuffer data, int componentsPerVertex) {
        int location = GLES20.glGetAttribLocation(program, attribName);
        data.position(0);
        GLES20.glVertexAttribPointer(location, componentsPerVertex, GLES20.GL_FLOAT, false, 0, data);
        GLES20.glEnableVertexAttribArray(location);
    }

    public static void runShaders(int vertexCount) {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
    }
}

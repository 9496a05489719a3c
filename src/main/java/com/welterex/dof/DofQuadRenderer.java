package com.welterex.dof;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Size;

import com.welterex.androidsdk.video.glutils.FullScreenRenderer;
import com.welterex.rectification.util.GlUtils;

/**
 * Draws the depth-of-field pass: the main image on unit 0 blurred by how far its mask (disparity)
 * on unit 1 lies from the focal plane.
 */
public class DofQuadRenderer extends FullScreenRenderer {

    public DofQuadRenderer(Context context, int vertexRawRes, int fragmentRawRes) {
        super(context, vertexRawRes, fragmentRawRes);
    }

    /**
     * dof is the disparity in focus, alpha the gain that turns a disparity difference into a blur
     * radius, and sharpenLevel the multiplier of that radius.
     */
    public void prerender(int textureTarget, int mainTexture, int maskTexture, Size inputSize, Size outputSize,
                          float sharpenLevel, float dof, float alpha) {
        GLES20.glViewport(0, 0, outputSize.getWidth(), outputSize.getHeight());
        prerender();
        int program = getProgram();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, mainTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uMainTex"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(textureTarget, maskTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uMaskTex"), 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uInputSize"), inputSize.getWidth(), inputSize.getHeight());
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uSharpenLevel"), sharpenLevel);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uDof"), dof);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAlpha"), alpha);
        GlUtils.checkGlError();
    }
}

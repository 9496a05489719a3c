/*
 * Draws one full-screen quad into whatever framebuffer is bound, with a shader that samples a
 * color texture and a disparity texture and takes a gain and two mirror flags. The constructor
 * fills the vertex data, sets the clear color and culling state and builds the program, so it
 * needs a current GL context, and render must later run in that same context. Attribute locations
 * are found once; uniform locations are looked up by name on every render call. release deletes
 * only the shader program.
 */
package com.welterex.androidsdk.video.mono;

import static android.opengl.GLES32.*;
import static com.welterex.rectification.util.GlUtils.checkGlError;

import android.content.Context;
import android.opengl.GLES32;

import com.welterex.androidsdk.R;
import com.welterex.rectification.util.ShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Compositor to perform backward mapping of the camera scene, rendering into window surface.
 * <p>
 * Assumes current GL context is attached to window surface.
 */
public class MonoVideoBackwardMappingRenderer {

    private final ShaderProgram shaderProgram;
    /**
     * Six vertices of five floats at four bytes each make 120 bytes, interleaved with a 20-byte
     * stride.
     */
    private final FloatBuffer vertexBuffer =
        ByteBuffer.allocateDirect(6 * 5 * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final int positionLocation;
    private final int textureCoordLocation;


    /**
     * Texture v runs opposite to y (v 1 at the bottom, v 0 at the top), so texture row 0 appears
     * at the top of the screen.
     */
    public MonoVideoBackwardMappingRenderer(Context context) {

        // Full screen quad drawn as two triangles.
        // - A vertex consists of: posX, posY, posZ, texU, texV
        vertexBuffer.put(new float[] {// full screen quad
            -1.0f, -1.0f, 0.0f, 0.0f, 1.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 1.0f,
            -1.0f, 1.0f, 0.0f, 0.0f, 0.0f,
            1.0f, 1.0f, 0.0f, 1.0f, 0.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 1.0f,
            -1.0f, 1.0f, 0.0f, 0.0f, 0.0f
        }).position(0);

        {
            glClearColor(1, 0, 1, 1);
            // The second triangle, (1,1), (1,-1), (-1,1), winds clockwise while the first winds
            // counterclockwise; with culling off both are drawn. The magenta clear color set here
            // is what render's glClear uses unless other code changes it.
            glDisable(GL_CULL_FACE);
        }

        shaderProgram = new ShaderProgram(context, R.raw.vertex, R.raw.go4v);
        checkGlError();

        // glGetAttribLocation returns -1 if the linked shader has no attribute by that name.
        this.positionLocation = GLES32.glGetAttribLocation(shaderProgram.getHandle(), "aPosition");
        checkGlError();
        this.textureCoordLocation = GLES32.glGetAttribLocation(shaderProgram.getHandle(), "aTextureCoord");
        checkGlError();
    }

    public void release() {
        shaderProgram.release();
    }

    public void render(int width, int height, int colorTexId, int depthTexId, float uGain, boolean mirrorY, boolean mirrorX) {

      glViewport(0, 0, width, height);
      glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

      {
        GLES32.glUseProgram(shaderProgram.getHandle());
        checkGlError();

        vertexBuffer.position(0);
        GLES32.glVertexAttribPointer(positionLocation, 3, GLES32.GL_FLOAT, false, 5 * Float.BYTES, vertexBuffer);
        checkGlError();
        // These are client-side arrays, so the buffer's position at each glVertexAttribPointer
        // call sets the start: texture coordinates begin at float 3 (byte 12) with the same
        // 20-byte stride.
        vertexBuffer.position(3);
        GLES32.glEnableVertexAttribArray(positionLocation);
        checkGlError();
        GLES32.glVertexAttribPointer(textureCoordLocation, 2, GLES32.GL_FLOAT, false, 5 * Float.BYTES, vertexBuffer);
        checkGlError();
        GLES32.glEnableVertexAttribArray(textureCoordLocation);
        checkGlError();
      }

      // Set up texture parameters.
      {
        final String uniTexColor = "cameraTex";
        int hTexColor = GLES32.glGetUniformLocation(shaderProgram.getHandle(), uniTexColor);
        GLES32.glActiveTexture(GLES32.GL_TEXTURE0);
        checkGlError();
        // Both textures are bound as GL_TEXTURE_2D, so colorTexId and depthTexId must be 2D
        // textures; sampler cameraTex reads unit 0 and disparityTex reads unit 1.
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, colorTexId);
        checkGlError();
        GLES32.glUniform1i(hTexColor, 0);
        checkGlError();
      }

      {
        final String uniTexDepth = "disparityTex";
        int hTexDepth = GLES32.glGetUniformLocation(shaderProgram.getHandle(), uniTexDepth);
        GLES32.glActiveTexture(GLES32.GL_TEXTURE1);
        checkGlError();
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, depthTexId);
        checkGlError();
        GLES32.glUniform1i(hTexDepth, 1);
        checkGlError();
      }

      {
        final String uMirrorHorizontal = "mirrorHorizontal";
        int hMirrorHorizontal = GLES32.glGetUniformLocation(shaderProgram.getHandle(), uMirrorHorizontal);
        // The flags reach the shader as 1.0 or 0.0; mirrorX feeds mirrorHorizontal and mirrorY
        // feeds mirrorVertical, though the parameter list gives mirrorY first.
        GLES32.glUniform1f(hMirrorHorizontal, mirrorX ? 1.0f : 0.0f);

        final String uMirrorVertical = "mirrorVertical";
        int hMirrorVertical = GLES32.glGetUniformLocation(shaderProgram.getHandle(), uMirrorVertical);
        GLES32.glUniform1f(hMirrorVertical, mirrorY ? 1.0f : 0.0f);

        final String uniGain = "uGain";
        int hGain = GLES32.glGetUniformLocation(shaderProgram.getHandle(), uniGain);
        GLES32.glUniform1f(hGain, uGain);
      }
      // Textures, attribute arrays and the program stay bound after render; nothing here resets
      // them.
      checkGlError();

      // Render the two triangles of the quad.
      GLES32.glDrawArrays(GLES32.GL_TRIANGLES, 0, 6);
      checkGlError();

    }
}

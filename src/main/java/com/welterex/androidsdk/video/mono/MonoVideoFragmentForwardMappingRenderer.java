/*
 * Draws a full-screen quad whose fragment shader gets a colour texture on unit 0, a disparity
 * texture on unit 1, and gain, convergence and mirroring uniforms. The constructor fills an
 * interleaved vertex array, builds the program and looks up its two attribute locations. render
 * then points those attributes at the array, binds both textures, sets the uniforms and draws six
 * vertices. Every method needs the GL context that was current at construction.
 */
package com.welterex.androidsdk.video.mono;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES32;

import com.welterex.androidsdk.R;
import com.welterex.rectification.util.GlUtils;
import com.welterex.rectification.util.ShaderProgram;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MonoVideoFragmentForwardMappingRenderer  {
    private final ShaderProgram shaderProgram;
    private final int positionHandle;
    private final int textureCoordHandle;
    /**
     * Six vertices of five floats (x, y, z, u, v), 120 bytes in native order, so GL can read them
     * straight from client memory.
     */
    private final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect( 6 * 5 * Float.BYTES ).order( ByteOrder.nativeOrder() ).asFloatBuffer( );

    /**
     * Texture v is 1 at the bottom edge and 0 at the top, which flips sampling against GL's
     * bottom-up texture origin. position(0) rewinds the buffer, which put leaves at 30.
     */
    public MonoVideoFragmentForwardMappingRenderer(Context context) {
        ((Buffer) vertexBuffer.put(new float[] {
                // Triangle 1
                // Position            TCoords
                -1.0F, -1.0F, 0.0F,    0.0F, 1.0F,   // Bottom left
                1.0F, -1.0F, 0.0F,     1.0F, 1.0F,   // Bottom right
                -1.0F, 1.0F, 0.0F,     0.0F, 0.0F,   // Top left

                // Triangle 2
                // Position            TCoords
                1.0F, 1.0F, 0.0F,     1.0F, 0.0F,   // Top right
                1.0F, -1.0F, 0.0F,    1.0F, 1.0f,   // Bottom right
                -1.0F, 1.0F, 0.0F,    0.0F, 0.0f,   // Top left
        })).position( 0 );

        // Set the background clear color to magenta.
        GLES20.glClearColor(1.0f, 0f, 1.0f, 1.0f);

        // Disable back-face culling.
        GLES32.glDisable(GLES32.GL_CULL_FACE);

        shaderProgram = new ShaderProgram( context, R.raw.mirroring_vertex, R.raw.fragment_forward_mapping_fragment);

        GlUtils.checkGlError();
        positionHandle = GLES32.glGetAttribLocation( shaderProgram.getHandle(), "aPosition");
        GlUtils.checkGlError();
        textureCoordHandle = GLES32.glGetAttribLocation( shaderProgram.getHandle(), "aTextureCoord");
        GlUtils.checkGlError();
    }

    public void release() {
        shaderProgram.release();
    }

    public void render(int width, int height, int cameraTextureHandle, int disparityTextureHandle, float gain, float convergence, boolean mirrorVertical, boolean mirrorHorizontal) {
        GLES20.glViewport( 0, 0, width, height );
        // glClear uses the context's current clear colour, which this class sets only in its
        // constructor, so a later glClearColor elsewhere on the context takes over.
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
        GLES32.glUseProgram( shaderProgram.getHandle() );
        GlUtils.checkGlError();
        ((Buffer) vertexBuffer).position( 0 );
        // A client-side attribute pointer starts at the buffer's current position, so position 0
        // selects x, y, z and position 3 below selects u, v; the 20-byte stride steps one vertex.
        GLES32.glVertexAttribPointer( positionHandle, 3, GLES32.GL_FLOAT, false, 5 * Float.BYTES, vertexBuffer );
        GlUtils.checkGlError();
        ((Buffer) vertexBuffer).position( 3 );
        GLES32.glEnableVertexAttribArray( positionHandle );
        GlUtils.checkGlError();
        GLES32.glVertexAttribPointer( textureCoordHandle, 2, GLES32.GL_FLOAT, false, 5 * Float.BYTES, vertexBuffer );
        GlUtils.checkGlError();
        GLES32.glEnableVertexAttribArray( textureCoordHandle );
        GlUtils.checkGlError();

        int cameraTextureLocation = GLES32.glGetUniformLocation(shaderProgram.getHandle(), "cameraTex");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Bound first: the wrap modes apply to the texture bound on the active unit.
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, cameraTextureHandle);
        GlUtils.checkGlError();
        // Wrap modes are stored in the texture object and stay set for any other user of it;
        // lookups outside 0..1 reflect back into the image instead of repeating.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);
        GlUtils.checkGlError();
        GLES32.glUniform1i(cameraTextureLocation, 0);
        GlUtils.checkGlError();

        int disparityTextureLocation = GLES32.glGetUniformLocation(shaderProgram.getHandle(), "disparityTex");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, disparityTextureHandle);
        GlUtils.checkGlError();
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);
        GlUtils.checkGlError();
        // Unit index 1, matching GL_TEXTURE1 above.
        GLES32.glUniform1i(disparityTextureLocation, 1);
        GlUtils.checkGlError();

        int mirrorHorizontalLocation = GLES32.glGetUniformLocation(shaderProgram.getHandle(), "mirrorHorizontal");
        GLES32.glUniform1f(mirrorHorizontalLocation, mirrorHorizontal ? 1.0f : 0.0f);
        int mirrorVerticalLocation = GLES32.glGetUniformLocation(shaderProgram.getHandle(), "mirrorVertical");
        GLES32.glUniform1f(mirrorVerticalLocation, mirrorVertical ? 1.0f : 0.0f);

        int uGainLocation = GLES32.glGetUniformLocation(shaderProgram.getHandle(), "uGain");
        GLES32.glUniform1f(uGainLocation, gain);
        GlUtils.checkGlError();

        int convergenceLocation = GLES32.glGetUniformLocation(shaderProgram.getHandle(), "uConvergence");
        GLES32.glUniform1f(convergenceLocation, convergence);
        GlUtils.checkGlError();

        // The two triangles cover clip space from -1 to 1, so every pixel of the viewport gets a
        // fragment.
        GLES32.glDrawArrays(GLES32.GL_TRIANGLES, 0, 6);
        GlUtils.checkGlError();
    }

}

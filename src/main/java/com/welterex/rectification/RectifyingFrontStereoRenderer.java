/*
 * Renders one side-by-side stereo frame with OpenGL ES. The left half shows a still bitmap and the
 * right half shows the live camera image from a SurfaceTexture, and each half goes through a
 * rectification shader driven by its own calibration data. onSurfaceCreated compiles two programs
 * that share a vertex shader but have different fragment shaders, caches their locations and
 * creates two textures. onSurfaceChanged records the surface size and uploads the depth bitmap,
 * and onDrawFrame draws both halves with one full-screen quad and the matrices built in the
 * constructor. setBitmaps must run before onSurfaceChanged for the bitmap to be uploaded; until a
 * depth bitmap is set, frames are only cleared to black.
 */
package com.welterex.rectification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES32;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.selvaria.camera.R;
import com.welterex.rectification.model.RectificationData;
import com.welterex.rectification.model.StereoCalibrationData;
import com.welterex.rectification.util.GlUtils;
import com.welterex.rectification.util.ShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Objects;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView.Renderer, so onSurfaceCreated, onSurfaceChanged and onDrawFrame run on the GL
 * thread with its context current; every GL call here depends on that.
 */
public class RectifyingFrontStereoRenderer extends RectifierFrameAccessBase implements GLSurfaceView.Renderer {

    private static final int FLOAT_SIZE_BYTES = 4;
    /**
     * Five floats of 4 bytes give 20 bytes per vertex, and both attributes use this stride because
     * position and UV are interleaved.
     */
    private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
    private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    /**
     * Counted in floats, not bytes: it is used as a FloatBuffer position, so 3 skips X, Y and Z to
     * reach the U of the first vertex.
     */
    private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;
    /**
     * Two triangles cover clip space from -1 to 1, giving 30 floats / 5 = 6 vertices. V is 1 at Y
     * = -1 and 0 at Y = 1, so texture row 0 lands at the top of each viewport.
     */
    private static final float[] mTriangleVerticesData = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0.f, 1.f,
            1.0f, -1.0f, 0, 1.f, 1.f,
            -1.0f, 1.0f, 0, 0.f, 0.f,
            1.0f, 1.0f, 0, 1.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 1.f,
            -1.0f, 1.0f, 0, 0.f, 0.f
    };

    private final RectificationData mMainRectificationData;
    private final RectificationData mAuxRectificationData;
    /**
     * Direct and in native order because glVertexAttribPointer reads a client Buffer as raw
     * memory. Both programs share it, so its position is reset before each pointer call.
     */
    private final FloatBuffer mTriangleVertices;
    /**
     * Attached to the GL context only for the duration of each onDrawFrame.
     */
    private final SurfaceTexture mMainSurfaceTexture;

    /**
     * Both names come from onSurfaceCreated; this one is bound as GL_TEXTURE_EXTERNAL_OES for the
     * camera image, and mAuxTextureId is bound as GL_TEXTURE_2D for the bitmap.
     */
    private int mMainTextureId;
    private int mAuxTextureId;

    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private ShaderProgram mShaderProgram;

    private int mRoiHandle;
    private int mCameraMatrixHandle;
    private int mPMatrixHandle;
    private int mRTransInvMatrixHandle;
    private int mDistCoeffsHandle;
    private int mConvergenceHandle;
    private int maPositionHandle;
    private int maTextureHandle;

    private final float mPreRectificationTransform[] = new float[16];
    private final float mPostRectificationTransform[] = new float[16];
    private int mPreRectificationTransformUniform;
    private int mPostRectificationTransformUniform;
    /**
     * Fields ending in 1 are locations in mShaderProgram1, the bitmap program; the others belong
     * to mShaderProgram, the camera program.
     */
    private int mPreRectificationTransformUniform1;
    private int mPostRectificationTransformUniform1;

    private ShaderProgram mShaderProgram1;

    private int mRoiHandle1;
    private int mCameraMatrixHandle1;
    private int mPMatrixHandle1;
    private int mRTransInvMatrixHandle1;
    private int mDistCoeffsHandle1;

    private int maPositionHandle1;
    private int maTextureHandle1;

    /**
     * Sent to both programs as uPassthrough: true gives 0, false gives 1.
     */
    private boolean mRenderRectified = true;
    /**
     * Reaches only the camera half, negated and halved in onDrawFrame.
     */
    private float mConvergence;
    private final Context mContext;

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        // Without a bitmap the aux texture gets no storage here, and onDrawFrame skips all drawing
        // for the same reason.
        if (bitmapDepth==null) return;
        // The bitmap goes into a plain 2D texture, the target its parameters and upload use.
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, mAuxTextureId);
        // A mipmapped minifying filter needs a full mip chain, which glGenerateMipmap builds after
        // the upload; without that chain the texture is incomplete and samples as black.
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER,GLES32.GL_LINEAR_MIPMAP_LINEAR);
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR);
        // Level 0 takes its size and format from the bitmap.
        GLUtils.texImage2D(GLES32.GL_TEXTURE_2D, 0, bitmapDepth, 0);
        GLES32.glGenerateMipmap(GLES32.GL_TEXTURE_2D);
    }

    public void setRectified(boolean rectified) {
        mRenderRectified = rectified;
    }

    public void setConvergence(float convergence) {
        mConvergence = convergence;
    }

    /**
     * requireNonNull makes a null context or SurfaceTexture fail here, not later on the GL thread.
     */
    public RectifyingFrontStereoRenderer(Context context, SurfaceTexture mainSurfaceTexture,
                                         int preRotationDegrees, int postRotationDegrees, StereoCalibrationData stereoCalibrationData, boolean flipHorizontal) {
        mContext = Objects.requireNonNull(context);
        // Both views come from the same calibration, with the flag false for the camera half and
        // true for the bitmap half.
        mMainRectificationData = RectificationData.fromStereoCalibrationData(stereoCalibrationData, false);
        mAuxRectificationData = RectificationData.fromStereoCalibrationData(stereoCalibrationData, true);
        mTriangleVertices = ByteBuffer.allocateDirect(
                mTriangleVerticesData.length * FLOAT_SIZE_BYTES).order(
                ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is rewound to start reads at vertex 0.
        mTriangleVertices.put(mTriangleVerticesData).position(0);

        mMainSurfaceTexture = Objects.requireNonNull(mainSurfaceTexture);

        // translateM and rotateM post-multiply, so a coordinate is shifted by -0.5, rotated, then
        // shifted back, which rotates it about (0.5, 0.5). At 90 degrees, (1, 0.5) becomes (0.5,
        // 0), then (0, 0.5), then (0.5, 1).
        Matrix.setIdentityM(mPreRectificationTransform, 0);
        Matrix.translateM(mPreRectificationTransform, 0, 0.5f, 0.5f, 0f);
        // A scale of 1 leaves the matrix unchanged.
        Matrix.scaleM(mPreRectificationTransform, 0, 1, 1, 1);
        Matrix.rotateM(mPreRectificationTransform, 0, preRotationDegrees, 0, 0, 1);
        Matrix.translateM(mPreRectificationTransform, 0, -0.5f, -0.5f, 0f);

        // Applied to a coordinate, this runs in reverse order of the calls: offset by (-0.005,
        // -0.01), shrink by 0.97 about the center, mirror x if flipHorizontal, then rotate about
        // the center. For the center (0.5, 0.5): first (0.495, 0.49), then (0.49515, 0.4903), and
        // the mirror turns x into 0.50485.
        Matrix.setIdentityM(mPostRectificationTransform, 0);
        Matrix.translateM(mPostRectificationTransform, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(mPostRectificationTransform, 0, postRotationDegrees, 0, 0, 1);
        if (flipHorizontal) {
            Matrix.scaleM(mPostRectificationTransform, 0, -1, 1, 1);
        }
        Matrix.translateM(mPostRectificationTransform, 0, -0.5f, -0.5f, 0f);
        scaleAroundCenter(mPostRectificationTransform, 0.97f, 0.97f);
        Matrix.translateM(mPostRectificationTransform, 0, -0.005f, -0.01f, 0f);
    }
    /**
     * Post-multiplies a scale about (0.5, 0.5): with sx = 0.97, x = 1 maps to 0.5 + 0.5 * 0.97 =
     * 0.985. The z scale of 0 makes the input z drop out.
     */
    private static void scaleAroundCenter(float[] mPostRectificationTransform, float sx, float sy) {
        Matrix.translateM(mPostRectificationTransform, 0, 0.5f, 0.5f, 0f);
        Matrix.scaleM(mPostRectificationTransform, 0, sx, sy, 0f);
        Matrix.translateM(mPostRectificationTransform, 0, -0.5f, -0.5f, 0f);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mShaderProgram = new ShaderProgram(mContext,
                R.raw.vertex_rectification,
                R.raw.surfacetexture_fragment_rectification);

        maPositionHandle = GLES32.glGetAttribLocation(mShaderProgram.getHandle(), "aPosition");
        GlUtils.checkGlError();
        maTextureHandle = GLES32.glGetAttribLocation(mShaderProgram.getHandle(), "aTextureCoord");
        GlUtils.checkGlError();

        mRoiHandle = GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "uROI");
        GlUtils.checkGlError();
        mConvergenceHandle = GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "uConvergence");
        mCameraMatrixHandle = GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "uCameraMatrix");
        mPMatrixHandle = GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "uPMatrix");
        mRTransInvMatrixHandle = GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "uRTransInvMatrix");
        GlUtils.checkGlError();

        mDistCoeffsHandle = GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "uDistCoeffs");
        GlUtils.checkGlError();

        mPreRectificationTransformUniform = GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "uPreRectificationTransform");
        // Only the two transform uniforms are required, and a missing one (-1) throws
        // IllegalStateException. Other locations are kept even at -1, and GL ignores uniform calls
        // on -1.
        if (mPreRectificationTransformUniform == -1) throw new IllegalStateException();
        GlUtils.checkGlError();
        mPostRectificationTransformUniform = GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "uPostRectificationTransform");
        if (mPostRectificationTransformUniform == -1) throw new IllegalStateException();
        GlUtils.checkGlError();




        // Uses the same vertex shader as the camera program, with a fragment shader for the 2D
        // bitmap texture.
        mShaderProgram1 = new ShaderProgram(mContext,
                R.raw.vertex_rectification,
                R.raw.bitmaptexture_fragment_rectification);

        maPositionHandle1 = GLES32.glGetAttribLocation(mShaderProgram1.getHandle(), "aPosition");
        GlUtils.checkGlError();
        maTextureHandle1 = GLES32.glGetAttribLocation(mShaderProgram1.getHandle(), "aTextureCoord");
        GlUtils.checkGlError();

        mRoiHandle1 = GLES32.glGetUniformLocation(mShaderProgram1.getHandle(), "uROI");
        GlUtils.checkGlError();
        GLES32.glGetUniformLocation(mShaderProgram1.getHandle(), "uConvergence");
        mCameraMatrixHandle1 = GLES32.glGetUniformLocation(mShaderProgram1.getHandle(), "uCameraMatrix");
        mPMatrixHandle1 = GLES32.glGetUniformLocation(mShaderProgram1.getHandle(), "uPMatrix");
        mRTransInvMatrixHandle1 = GLES32.glGetUniformLocation(mShaderProgram1.getHandle(), "uRTransInvMatrix");
        GlUtils.checkGlError();

        mDistCoeffsHandle1 = GLES32.glGetUniformLocation(mShaderProgram1.getHandle(), "uDistCoeffs");
        GlUtils.checkGlError();

        mPreRectificationTransformUniform1 = GLES32.glGetUniformLocation(mShaderProgram1.getHandle(), "uPreRectificationTransform");
        if (mPreRectificationTransformUniform1 == -1) throw new IllegalStateException();
        GlUtils.checkGlError();
        mPostRectificationTransformUniform1 = GLES32.glGetUniformLocation(mShaderProgram1.getHandle(), "uPostRectificationTransform");
        if (mPostRectificationTransformUniform1 == -1) throw new IllegalStateException();
        GlUtils.checkGlError();
        // Index 0 serves the camera and index 1 the bitmap. These are names only, without storage
        // until bound and filled.
        int[] textures = new int[2];
        GLES20.glGenTextures(2, textures, 0);
        mMainTextureId = textures[0];
        mAuxTextureId = textures[1];
        GlUtils.checkGlError();
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Reset the viewport
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        GlUtils.checkGlError();

        // Clear the rendering surface
        GLES32.glClearColor(0, 0, 0, 1);
        GLES32.glClear(GLES32.GL_COLOR_BUFFER_BIT | GLES32.GL_DEPTH_BUFFER_BIT);
        GlUtils.checkGlError();

        // updateTexImage latches the newest camera frame into mMainTextureId. It runs even when
        // nothing is drawn, so frames keep being consumed.
        if (!mMainSurfaceTexture.isReleased()) {
            mMainSurfaceTexture.attachToGLContext(mMainTextureId);
            mMainSurfaceTexture.updateTexImage();
        }

        // With no depth bitmap the frame stays at the black clear color.
        if (bitmapDepth==null) {
            // nothing to do
        } else {
            // left, bitmap
            GLES32.glUseProgram(mShaderProgram1.getHandle());
            GlUtils.checkGlError();

            // Each half gets width / 2: at 1080 the bitmap covers x 0 to 540 and the camera 540 to
            // 1080. With an odd width such as 1081, the last column stays black.
            GLES20.glViewport(0, 0, mSurfaceWidth / 2, mSurfaceHeight);
            drawBitmap(mAuxRectificationData, mAuxTextureId);

            // right, camera
            GLES32.glUseProgram(mShaderProgram.getHandle());
            GlUtils.checkGlError();
            GLES20.glViewport(mSurfaceWidth / 2, 0, mSurfaceWidth / 2, mSurfaceHeight);
            // glUniform targets the program in use, so this must follow the glUseProgram above. A
            // convergence of 0.04 is sent as -0.02.
            GLES20.glUniform1f(mConvergenceHandle, -mConvergence / 2);
            drawSingleView(mMainRectificationData, mMainTextureId);
        }

        // Detaching leaves the SurfaceTexture free between frames, so the next frame's attach
        // succeeds.
        if (!mMainSurfaceTexture.isReleased()) {
            mMainSurfaceTexture.detachFromGLContext();
        }
    }


    /**
     * Writes every uniform to mShaderProgram, which the caller must already have made current.
     * glUniform1fv with count 5 reads five floats from getDistCoeffs.
     */
    private void drawSingleView(RectificationData rectificationData, int mTexture) {
        // Pass in the rectification uniforms
        GLES32.glUniform4fv(mRoiHandle, 1, rectificationData.getROI(), 0);
        GlUtils.checkGlError();
        GLES32.glUniformMatrix3fv(mCameraMatrixHandle, 1, false, rectificationData.getCameraMatrix(), 0);
        GlUtils.checkGlError();
        GLES32.glUniformMatrix4fv(mPMatrixHandle, 1, false, rectificationData.getpMatrix(), 0);
        GlUtils.checkGlError();
        GLES32.glUniformMatrix3fv(mRTransInvMatrixHandle, 1, false, rectificationData.getrTransInv(), 0);
        GlUtils.checkGlError();
        GLES32.glUniform1fv(mDistCoeffsHandle, 5, rectificationData.getDistCoeffs(), 0);
        GlUtils.checkGlError();
        GLES32.glUniformMatrix4fv(mPreRectificationTransformUniform, 1, false, mPreRectificationTransform, 0);
        GlUtils.checkGlError();
        GLES32.glUniformMatrix4fv(mPostRectificationTransformUniform, 1, false, mPostRectificationTransform, 0);
        GlUtils.checkGlError();

        GLES32.glActiveTexture(GLES32.GL_TEXTURE0);
        // A SurfaceTexture's image can be sampled only through the external OES target.
        GLES32.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
        GlUtils.checkGlError();

        // These three locations are looked up by name on every call instead of being cached in
        // onSurfaceCreated.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mShaderProgram.getHandle(), "sImageTexture"), 0); // always texture unit 0
        GlUtils.checkGlError();

        GLES32.glUniform1f(GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "uPassthrough"), mRenderRectified ? 0f : 1f);
        GlUtils.checkGlError();
        // Crops only when the rectification data reports a valid ROI.
        GLES32.glUniform1i(GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "uShouldCrop"), rectificationData.isROIValid() ? 1 : 0);
        GlUtils.checkGlError();

        // Put the vertices into position
        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
        GLES32.glVertexAttribPointer(maPositionHandle, 3, GLES32.GL_FLOAT, false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        GlUtils.checkGlError();
        // glVertexAttribPointer captures the buffer's position at call time, so the position
        // pointer set above still starts at 0 while the UV pointer starts at float 3.
        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
        GLES32.glEnableVertexAttribArray(maPositionHandle);
        GlUtils.checkGlError();
        GLES32.glVertexAttribPointer(maTextureHandle, 2, GLES32.GL_FLOAT, false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        GlUtils.checkGlError();
        GLES32.glEnableVertexAttribArray(maTextureHandle);
        GlUtils.checkGlError();


        // Execute the actual draw
        GLES32.glDrawArrays(GLES32.GL_TRIANGLES, 0, mTriangleVerticesData.length / 5);
        GlUtils.checkGlError();
        // Called only after the camera half, and with the full surface size, not the half
        // viewport.
        checkUpdateBlurFrameTexture(mSurfaceWidth, mSurfaceHeight, false);

        // Leaves face culling disabled after this draw.
        GLES32.glDisable(GLES32.GL_CULL_FACE);
    }

    /**
     * Mirrors drawSingleView against mShaderProgram1 and its cached locations, with a 2D texture.
     * It sets no convergence and makes no base-class call.
     */
    private void drawBitmap(RectificationData rectificationData, int mTexture) {
        // Pass in the rectification uniforms
        GLES32.glUniform4fv(mRoiHandle1, 1, rectificationData.getROI(), 0);
        GlUtils.checkGlError();
        GLES32.glUniformMatrix3fv(mCameraMatrixHandle1, 1, false, rectificationData.getCameraMatrix(), 0);
        GlUtils.checkGlError();
        GLES32.glUniformMatrix4fv(mPMatrixHandle1, 1, false, rectificationData.getpMatrix(), 0);
        GlUtils.checkGlError();
        GLES32.glUniformMatrix3fv(mRTransInvMatrixHandle1, 1, false, rectificationData.getrTransInv(), 0);
        GlUtils.checkGlError();
        GLES32.glUniform1fv(mDistCoeffsHandle1, 5, rectificationData.getDistCoeffs(), 0);
        GlUtils.checkGlError();
        GLES32.glUniformMatrix4fv(mPreRectificationTransformUniform1, 1, false, mPreRectificationTransform, 0);
        GlUtils.checkGlError();
        GLES32.glUniformMatrix4fv(mPostRectificationTransformUniform1, 1, false, mPostRectificationTransform, 0);
        GlUtils.checkGlError();

        GLES32.glActiveTexture(GLES32.GL_TEXTURE0);
        // The bitmap program samples a sampler2D, where onSurfaceChanged uploaded the bitmap.
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, mTexture);
        GlUtils.checkGlError();

        // The sampler uses unit 0, matching the glActiveTexture above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mShaderProgram1.getHandle(), "sImageTexture"), 0); // always texture unit 0
        GlUtils.checkGlError();

        GLES32.glUniform1f(GLES32.glGetUniformLocation(mShaderProgram1.getHandle(), "uPassthrough"), mRenderRectified ? 0f : 1f);
        GlUtils.checkGlError();
        GLES32.glUniform1i(GLES32.glGetUniformLocation(mShaderProgram1.getHandle(), "uShouldCrop"), rectificationData.isROIValid() ? 1 : 0);
        GlUtils.checkGlError();

        // Put the vertices into position
        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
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
        GlUtils.checkGlError();


        // Execute the actual draw
        GLES32.glDrawArrays(GLES32.GL_TRIANGLES, 0, mTriangleVerticesData.length / 5);
        GlUtils.checkGlError();

        GLES32.glDisable(GLES32.GL_CULL_FACE);
    }
    /**
     * Controls whether onDrawFrame draws anything and is the image onSurfaceChanged uploads.
     */
    private Bitmap bitmapDepth;
    private Bitmap bitmapIR;
    /**
     * Only stores the references; the depth bitmap reaches the texture at the next
     * onSurfaceChanged, not here.
     */
    public void setBitmaps(Bitmap bitmap,Bitmap bitmap1)
    {
        bitmapDepth = bitmap;
        bitmapIR=bitmap1;
    }

}

/*
 * Draws camera frames from a required main SurfaceTexture and an optional aux SurfaceTexture
 * through one rectification shader onto a GL surface, either one camera full-screen or both side
 * by side. The constructor builds per-camera rectification data and the texture-coordinate
 * transforms applied before and after rectification. onSurfaceCreated must run first on the GL
 * thread: it builds the program, caches attribute and uniform locations and creates two texture
 * names that onDrawFrame needs. Each onDrawFrame attaches both surface textures, latches their
 * newest frames, lets the current render mode set viewport and convergence, draws through
 * drawSingleView, then detaches again. The setters change fields that the next onDrawFrame reads.
 */
package com.welterex.rectification;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES32;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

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

public class RectifyingCommonRenderer extends RectifierFrameAccessBase implements GLSurfaceView.Renderer {
    private static final int FLOAT_SIZE_BYTES = 4;
    // components per vertex * bytes per component
    private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = (3 + 2) * FLOAT_SIZE_BYTES;
    private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    /**
     * Measured in floats rather than bytes because it is used as a FloatBuffer position: float
     * index 3 is byte 12 of each 20-byte vertex.
     */
    private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;

    /**
     * Six vertices form two triangles covering clip space from -1 to 1. V is flipped, so y = -1
     * gets v = 1 and texture row 0 lands at the top of the viewport.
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

    /**
     * Direct and native-ordered so GL can read it as a client-side vertex array; drawSingleView
     * moves its position between the two attribute pointer calls.
     */
    private final FloatBuffer mTriangleVertices;
    private final Context mContext;
    private final RectificationData mMainRectificationData;
    private final RectificationData mAuxRectificationData;
    private final SurfaceTexture mMainSurfaceTexture;
    private final SurfaceTexture mAuxSurfaceTexture;

    private int mMainTextureId;
    private int mAuxTextureId;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private ShaderProgram mShaderProgram;
    private int maPositionHandle;
    private int maTextureHandle;
    private int mRoiHandle;
    private int mConvergenceHandle;
    private int mCameraMatrixHandle;
    private int mPMatrixHandle;
    private int mRTransInvMatrixHandle;
    private int mDistCoeffsHandle;
    private float mConvergence;
    private int mPreRectificationTransformUniform;
    private int mPostRectificationTransformUniform;
    private final float[] mPreRectificationTransform = new float[16];

    private final float[] mPostRectificationTransform = new float[16];
    /**
     * Only filled when the renderer is not for EIS. drawSingleView uploads it instead of
     * mPostRectificationTransform while mShouldCropAsEisSize is set.
     */
    private float[] mPostRectificationTransformCrop = new float[16];
    private PreviewRenderMode mPreviewRenderMode = PreviewRenderMode.DUAL;
    private boolean mRenderRectified = true;
    private boolean mIsThisRenderForEIS = false;
    /**
     * Timestamp of the last aux frame seen, used in onDrawFrame to detect that updateTexImage
     * latched no new frame.
     */
    private long lastAuxTimestamp = 0;

    private boolean mShouldCropAsEisSize = false;

    public RectifyingCommonRenderer(Context context, SurfaceTexture mainSurfaceTexture,
            SurfaceTexture auxSurfaceTexture, int preRotate, int postRotate,
            StereoCalibrationData stereoData, boolean isSonyFramework,
            boolean isThisRenderForEIS) {
        mContext = Objects.requireNonNull(context);
        // The boolean picks which camera's part of the stereo calibration is taken: false for
        // main, true for aux.
        mMainRectificationData = RectificationData.fromStereoCalibrationData(stereoData, false);
        mAuxRectificationData = RectificationData.fromStereoCalibrationData(stereoData, true);
        mTriangleVertices = ByteBuffer.allocateDirect(mTriangleVerticesData.length *
                        FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put advances the position to 30, so it is reset to 0 before the buffer is read.
        mTriangleVertices.put(mTriangleVerticesData).position(0);
        mMainSurfaceTexture = Objects.requireNonNull(mainSurfaceTexture);
        // Unlike the main texture this may be null, which only the MAIN render mode allows.
        mAuxSurfaceTexture = auxSurfaceTexture;

        mIsThisRenderForEIS = isThisRenderForEIS;

        // Vertical scale applied before rectification when not rendering for EIS.
        float heightRatioMagicNumber = 0.831422f;
        //noinspection ConstantConditions
        float scaleYRatio = mIsThisRenderForEIS ? 1f : heightRatioMagicNumber;
        // Matrix post-multiplies, so a coordinate is transformed in reverse call order: shifted by
        // -0.5, rotated by preRotate degrees, scaled in Y, shifted back. With no rotation and
        // scale 0.831422, v = 1 becomes 0.5 + 0.5 * 0.831422 ≈ 0.9157 and v = 0 becomes ≈ 0.0843.
        Matrix.setIdentityM(mPreRectificationTransform, 0);
        Matrix.translateM(mPreRectificationTransform, 0, 0.5f, 0.5f, 0);
        Matrix.scaleM(mPreRectificationTransform, 0, 1f, scaleYRatio, 1);
        Matrix.rotateM(mPreRectificationTransform, 0, preRotate, 0, 0, 1);
        Matrix.translateM(mPreRectificationTransform, 0, -0.5f, -0.5f, 0);
        Matrix.setIdentityM(mPostRectificationTransform, 0);
        Matrix.translateM(mPostRectificationTransform, 0, 0.5f, 0.5f, 0);
        Matrix.rotateM(mPostRectificationTransform, 0, postRotate, 0, 0, 1);
        // Flips u about the centre (u becomes 1 - u), applied to the coordinate before the
        // postRotate rotation.
        if (isSonyFramework) {
            Matrix.scaleM(mPostRectificationTransform, 0, -1f, 1f, 1f);
        }
        Matrix.translateM(mPostRectificationTransform, 0, -0.5f, -0.5f, 0);
        // The crop matrix is copied before the 0.97 scale and offset, so it keeps only rotation
        // and mirroring. It is then scaled by 0.9 or 0.815; with 0.815, u from 0..1 maps to
        // 0.0925..0.9075.
        if (!isThisRenderForEIS) {
            mPostRectificationTransformCrop = mPostRectificationTransform.clone();
            scaleAroundCenter(mPostRectificationTransform, 0.97f, 0.97f);
            // Post-multiplied, so this shift of -0.005 in u and -0.01 in v reaches the coordinate
            // before the 0.97 scale about the centre.
            Matrix.translateM(mPostRectificationTransform, 0, -0.005f, -0.01f, 0);
            float ratio = isSonyFramework ? 0.9f : 0.815f;
            scaleAroundCenter(mPostRectificationTransformCrop, ratio, ratio);
        }
    }

    /**
     * Because it post-multiplies, the scale reaches a coordinate before everything already in the
     * matrix. Z is scaled by 0, which leaves 2D texture coordinates unaffected.
     */
    private static void scaleAroundCenter(float[] transformMatrix, float scaleX, float scaleY) {
        Matrix.translateM(transformMatrix, 0, 0.5f, 0.5f, 0);
        Matrix.scaleM(transformMatrix, 0, scaleX, scaleY, 0);
        Matrix.translateM(transformMatrix, 0, -0.5f, -0.5f, 0);
    }

    /**
     * Only stores the size; onDrawFrame and the render modes turn it into viewports.
     */
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    /**
     * Uniform locations are cached once. Only the two transform uniforms throw when absent (-1).
     * An absent location among the others makes GL ignore its glUniform calls silently.
     */
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        mShaderProgram = new ShaderProgram(mContext, R.raw.vertex_rectification,
                R.raw.surfacetexture_fragment_rectification);
        maPositionHandle = GLES32.glGetAttribLocation(mShaderProgram.getHandle(), "aPosition");
        GlUtils.checkGlError();
        maTextureHandle = GLES32.glGetAttribLocation(mShaderProgram.getHandle(), "aTextureCoord");
        GlUtils.checkGlError();

        mRoiHandle = GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "uROI");
        GlUtils.checkGlError();

        mConvergenceHandle = GLES32.glGetUniformLocation(mShaderProgram.getHandle(),
                "uConvergence");

        mCameraMatrixHandle = GLES32.glGetUniformLocation(mShaderProgram.getHandle(),
                "uCameraMatrix");

        mPMatrixHandle = GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "uPMatrix");

        mRTransInvMatrixHandle = GLES32.glGetUniformLocation(mShaderProgram.getHandle(),
                "uRTransInvMatrix");
        GlUtils.checkGlError();

        mDistCoeffsHandle = GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "uDistCoeffs");
        GlUtils.checkGlError();

        mPreRectificationTransformUniform = GLES32.glGetUniformLocation(mShaderProgram.getHandle(),
                "uPreRectificationTransform");
        if (mPreRectificationTransformUniform == -1) {
            throw new IllegalStateException();
        }
        GlUtils.checkGlError();

        mPostRectificationTransformUniform = GLES32.glGetUniformLocation(mShaderProgram.getHandle(),
                "uPostRectificationTransform");
        if (mPostRectificationTransformUniform == -1) {
            throw new IllegalStateException();
        }
        GlUtils.checkGlError();

        int[] textures = new int[2];
        // The names are not bound here; attachToGLContext in onDrawFrame binds them as external
        // textures each frame.
        GLES20.glGenTextures(2, textures, 0);
        mMainTextureId = textures[0];
        mAuxTextureId = textures[1];
        GlUtils.checkGlError();
    }

    public void onDrawFrame(GL10 glUnused) {

        // The full-surface viewport is for the clear; each render mode then sets its own viewport.
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        GlUtils.checkGlError();

        GLES32.glClearColor(0f, 0f, 0f, 1f);
        GLES32.glClear(GLES32.GL_COLOR_BUFFER_BIT | GLES32.GL_DEPTH_BUFFER_BIT);
        GlUtils.checkGlError();

        GLES32.glUseProgram(mShaderProgram.getHandle());
        GlUtils.checkGlError();


        // Attach here is paired with detach after drawing, so each surface texture leaves the GL
        // context once per frame and the next frame can attach it again.
        if (!mMainSurfaceTexture.isReleased()) {
            mMainSurfaceTexture.attachToGLContext(mMainTextureId);
            mMainSurfaceTexture.updateTexImage();
        }

        if (mAuxSurfaceTexture != null && !mAuxSurfaceTexture.isReleased()) {
            mAuxSurfaceTexture.attachToGLContext(mAuxTextureId);
            mAuxSurfaceTexture.updateTexImage();
            long currentTimestamp = mAuxSurfaceTexture.getTimestamp();
            // An unchanged timestamp means no new aux frame was latched. The code waits 7 ms,
            // tries once more and only logs if it is still unchanged. Either way the timestamp is
            // stored and drawing goes on with whatever frame is latched.
            if (currentTimestamp == lastAuxTimestamp) {
                // The aux frame was not updated; wait briefly and try once more.
                try {
                    Thread.sleep(7);
                } catch (InterruptedException e) {
                    // The interrupt is printed and dropped; the retry still runs.
                    e.printStackTrace();
                }
                mAuxSurfaceTexture.updateTexImage();
                currentTimestamp = mAuxSurfaceTexture.getTimestamp();
                if (currentTimestamp == lastAuxTimestamp) {
                    Log.e("RectifyingCommonRenderer",
                            "double frame: aux frame is not updated successfully, timestamp: " + currentTimestamp);
                }
            }
            lastAuxTimestamp = currentTimestamp;
        }

        // MAIN needs no aux texture; AUX and DUAL throw if the aux surface texture is null.
        switch (mPreviewRenderMode) {
            case MAIN:
                renderMainCameraPreview();
                break;
            case AUX:
                if (mAuxSurfaceTexture == null) {
                    throw new IllegalStateException(
                            "Can't render aux camera preview " + "without a surface texture");
                }
                renderAuxCameraPreview();
                break;
            case DUAL:
                if (mAuxSurfaceTexture == null) {
                    throw new IllegalStateException(
                            "Can't render aux camera preview " + "without a surface texture");
                }
                renderSBSPreview();
                break;
            default:
                throw new IllegalStateException("Render mode is not supported");
        }

        if (!mMainSurfaceTexture.isReleased()) {
            mMainSurfaceTexture.detachFromGLContext();
        }

        if (mAuxSurfaceTexture != null && !mAuxSurfaceTexture.isReleased()) {
            mAuxSurfaceTexture.detachFromGLContext();
        }
    }

    private void renderMainCameraPreview() {
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        GLES20.glUniform1f(mConvergenceHandle,
                /* v= */ 0);
        drawSingleView(mMainRectificationData, mMainTextureId);
    }

    /**
     * Each half is width / 2 wide. With an odd width such as 1081, both halves are 540 wide, at x
     * = 540 and x = 0, so column 1080 keeps the clear colour. The convergence is split evenly with
     * opposite signs: 0.1 gives -0.05 for main and +0.05 for aux.
     */
    private void renderSBSPreview() {
        // Main view on the right half
        GLES20.glViewport(mSurfaceWidth / 2, 0, mSurfaceWidth / 2, mSurfaceHeight);
        GLES20.glUniform1f(mConvergenceHandle,
                /* v= */ -mConvergence / 2);
        drawSingleView(mMainRectificationData, mMainTextureId);

        // Aux view on the left half
        GLES20.glViewport(0, 0, mSurfaceWidth / 2, mSurfaceHeight);
        GLES20.glUniform1f(mConvergenceHandle,
                /* v= */ mConvergence / 2);
        drawSingleView(mAuxRectificationData, mAuxTextureId);
    }

    private void renderAuxCameraPreview() {
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        GLES20.glUniform1f(mConvergenceHandle,
                /* v= */ 0);
        drawSingleView(mAuxRectificationData, mAuxTextureId);
    }

    /**
     * Both cameras share one program, so every per-camera and shared uniform is uploaded again
     * before each draw. glUniform1fv reads five distortion coefficients, so getDistCoeffs must
     * supply at least five floats.
     */
    private void drawSingleView(RectificationData data, int textureId) {

        GLES32.glUniform4fv(mRoiHandle, 1, data.getROI(), 0);
        GlUtils.checkGlError();

        GLES32.glUniformMatrix3fv(mCameraMatrixHandle, 1, false, data.getCameraMatrix(), 0);
        GlUtils.checkGlError();

        GLES32.glUniformMatrix4fv(mPMatrixHandle, 1, false, data.getpMatrix(), 0);
        GlUtils.checkGlError();

        GLES32.glUniformMatrix3fv(mRTransInvMatrixHandle, 1, false, data.getrTransInv(), 0);
        GlUtils.checkGlError();

        GLES32.glUniform1fv(mDistCoeffsHandle, 5, data.getDistCoeffs(), 0);
        GlUtils.checkGlError();

        GLES32.glUniformMatrix4fv(mPreRectificationTransformUniform, 1, false,
                mPreRectificationTransform, 0);
        GlUtils.checkGlError();

        // The crop flag chooses between the two post transforms for every view in the frame.
        GLES32.glUniformMatrix4fv(mPostRectificationTransformUniform, 1, false,
                mShouldCropAsEisSize ? mPostRectificationTransformCrop : mPostRectificationTransform,
                /* offset= */ 0);
        GlUtils.checkGlError();

        GLES32.glActiveTexture(GLES32.GL_TEXTURE0);
        GLES32.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GlUtils.checkGlError();

        // The sampler is pointed at unit 0 to match glActiveTexture above; its location is looked
        // up on every draw rather than cached.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mShaderProgram.getHandle(), "sImageTexture")
                , 0);
        GlUtils.checkGlError();

        // For EIS, passthrough is always 1 and cropping always 0, whatever setRectified or the ROI
        // say. Otherwise passthrough is 0 while rectified, and the ROI crop is turned on only when
        // the ROI is valid.
        if (mIsThisRenderForEIS) {
            GLES32.glUniform1f(GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "uPassthrough"),
                    /* v= */ 1);
            GlUtils.checkGlError();
            GLES32.glUniform1i(GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "uShouldCrop"),
                    /* v= */ 0);
            GlUtils.checkGlError();
        } else {
            GLES32.glUniform1f(GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "uPassthrough"),
                    /* v= */ mRenderRectified ? 0 : 1f);
            GlUtils.checkGlError();
            GLES32.glUniform1i(GLES32.glGetUniformLocation(mShaderProgram.getHandle(), "uShouldCrop"),
                    /* v= */ data.isROIValid() ? 1 : 0);
            GlUtils.checkGlError();
        }
        // A client-side pointer reads from the buffer's current position, so the position is set
        // before each glVertexAttribPointer: 0 for XYZ, 3 for UV.
        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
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
        GlUtils.checkGlError();
        // Vertex count is 30 floats / (20 bytes / 4) = 6, matching the two triangles.
        GLES32.glDrawArrays(GLES32.GL_TRIANGLES, 0,
                mTriangleVerticesData.length / (TRIANGLE_VERTICES_DATA_STRIDE_BYTES /
                        FLOAT_SIZE_BYTES));
        GlUtils.checkGlError();

        // Called after each view is drawn, so it runs twice per frame in DUAL mode.
        checkUpdateBlurFrameTexture(mSurfaceWidth, mSurfaceHeight,
                mPreviewRenderMode == PreviewRenderMode.DUAL);

        GLES32.glDisable(GLES32.GL_CULL_FACE);
    }

    /**
     * Read by the next onDrawFrame; AUX and DUAL then need an aux surface texture.
     */
    public void setPreviewRenderMode(PreviewRenderMode previewRenderMode) {
        mPreviewRenderMode = previewRenderMode;
    }

    public void setShouldCropAsEisSize(boolean shouldCropAsEisSize) {
        mShouldCropAsEisSize = shouldCropAsEisSize;
    }

    public void setRectified(boolean rectified) {
        mRenderRectified = rectified;
    }

    /**
     * Only DUAL uses this value, splitting it as ±convergence / 2; MAIN and AUX always upload 0.
     */
    public void setConvergence(float convergence) {
        mConvergence = convergence;
    }
}

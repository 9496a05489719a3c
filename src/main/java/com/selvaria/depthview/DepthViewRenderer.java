package com.selvaria.depthview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.Size;

import com.selvaria.android.lights.LeiaDisplayManager;
import com.selvaria.android.lights.LeiaSDK;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Objects;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the interleaved input texture to the GL surface. 3D display configs use two passes, into
 * an offscreen framebuffer and then through the ACT program to the screen; 2D draws once, straight
 * to the screen.
 */
class DepthViewRenderer implements GLTextureView.Renderer {

    // Contains the counter-clockwise coordinates of triangle strips that will form the full-screen quad
    private static final float[] vertexCoordinates = {
            -1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, 1.0f,
            1.0f, -1.0f
    };

    // Contains the counter-clockwise coordinates to grab from the texture, the same as above
    private static final float[] textureCoordinates = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f
    };

    // Threshold for double comparisons
    private static final double EPSILON = 1e-6;

    private final Context mContext;
    private final DisplayConfig mDisplayConfig;
    // Written on the GL thread and read by the callbacks posted to the main thread. A callback
    // reads it and is called under this renderer's lock, under which onSurfaceDestroyed releases
    // it, so no callback gets a released texture.
    private volatile MeasuringSurfaceTexture mSurfaceTexture;
    /**
     * This is always true, so whether the second pass runs depends only on the display config
     * picked each frame.
     */
    private final boolean mShouldApplyACT = true;
    /**
     * Each getInputSurfaceTexture call replaces it; only the latest callback gets later
     * notifications.
     */
    private volatile SurfaceTextureReadyCallback mSurfaceTextureCallback; // Can be executed on any thread
    private int mTextureHandle; // The full-sized RGB interleaved texture handle
    /**
     * This is created in onSurfaceChanged. The ACT pass reads it, so a 3D frame needs at least one
     * size change first.
     */
    private ACTSettings mACTSettings;
    private DepthView.ViewLayout mViewLayout = DepthView.ViewLayout.VIEW_2x2;
    private FrameBufferTexture mFrameBufferTexture;
    private ScaleType mScaleType = ScaleType.FILL;
    /**
     * The mode the current frame is drawn with: mScaleType, or what CROP_FIT_SQUARE resolves to for
     * the current aspect ratios.
     */
    private ScaleType mDrawScaleType = ScaleType.FILL;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /**
     * Set only while the scale type is MATRIX, and always holds a private copy of the caller's
     * matrix.
     */
    private Matrix mExternalTransformationMatrix;

    // Always in screen space
    private Matrix mDrawMatrixInScreenSpace;

    // Always in render space, i.e. [-1, 1] x [-1, 1] center in origin, y+ up, x+ right
    private float[] mDrawMatrixInRenderSpace;

    // Shader program for 1) Depth View visualization and 2) applying ACT
    private int mProgramHandle = -1;
    private int mProgramHandlePass2 = -1;

    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mTextureBuffer;

    /**
     * The region of the surface to draw into. getScaleViewport always yields the whole surface at
     * origin (0, 0) with a zero crop offset.
     */
    private static class ScaleViewport {
        Point origin;
        Size dimension;
        Pair<Float, Float> cropOffset;
    }

    DepthViewRenderer(final Context context) {
        super();

        // Four bytes per float, in direct native-order buffers as GL vertex attribute pointers
        // need.
        mVertexBuffer = ByteBuffer.allocateDirect(vertexCoordinates.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mTextureBuffer = ByteBuffer.allocateDirect(textureCoordinates.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        // Identity until the first frame computes the real draw matrix.
        mDrawMatrixInRenderSpace = new float[] {
                1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f
        };

        mContext = context;
        mDisplayConfig = DisplayConfig.getDisplayType(context);
    }

    /**
     * Leaving MATRIX drops the stored external matrix, so returning to MATRIX needs a new
     * setImageMatrix call.
     */
    void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
        // Clear the old matrix if the new scale type is not MATRIX
        if (scaleType != ScaleType.MATRIX) {
            mExternalTransformationMatrix = null;
        }
    }

    ScaleType getScaleType() {
        return mScaleType;
    }

    /**
     * If the surface texture already exists, the callback runs at once on the calling thread. It
     * is also kept and posted to the main thread after every later surface creation or size
     * change, so it can fire several times for the same texture.
     */
    void getInputSurfaceTexture(SurfaceTextureReadyCallback callback) {
        Objects.requireNonNull(callback);
        synchronized (this) {
            final MeasuringSurfaceTexture surfaceTexture = mSurfaceTexture;
            if (surfaceTexture != null) {
                callback.onSurfaceTextureReady(surfaceTexture);
            }
        }
        mSurfaceTextureCallback = callback;
    }

    void setViewLayout(final DepthView.ViewLayout viewLayout) {
        mViewLayout = Objects.requireNonNull(viewLayout);
    }

    // Apply MATRIX mode. setImageMatrix must be called when scale type is previously set to MATRIX
    void setImageMatrix(Matrix matrix) {
        // This must follow setScaleType(MATRIX); in any other mode the matrix is discarded, not
        // kept for later.
        if (mScaleType != ScaleType.MATRIX) {
            // setImageMatrix called when not in the MATRIX scale type
            // It is allowed but we clear any existing matrices
            mExternalTransformationMatrix = null;
            return;
        }

        // Verify the matrix is simple
        validateInputMatrix(matrix);

        // Copied, so later changes to the caller's matrix do not reach the renderer.
        mExternalTransformationMatrix = new Matrix(matrix);
    }

    /**
     * Null until the first frame is drawn. This returns the stored object itself, which in MATRIX
     * mode is the copy made by setImageMatrix.
     */
    Matrix getImageMatrix() {
        // Return the last frame's draw matrix
        return mDrawMatrixInScreenSpace;
    }

    /**
     * Only scale and translation pass: both skews and the first two perspective entries must be
     * within EPSILON of 0, the last perspective entry within EPSILON of 1, and scales zero or
     * more. For example, scale 2 with translate (10, 20) passes, while any rotation gives non-zero
     * skew and throws. A null matrix fails at getValues.
     */
    private static void validateInputMatrix(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        if (Math.abs(values[Matrix.MSKEW_X] - 0.0f) > EPSILON) {
            throw new IllegalStateException("Matrix.MSKEW_X must be zero!");
        }
        if (Math.abs(values[Matrix.MSKEW_Y] - 0.0f) > EPSILON) {
            throw new IllegalStateException("Matrix.MSKEW_Y must be zero!");
        }
        if (Math.abs(values[Matrix.MPERSP_0] - 0.0f) > EPSILON) {
            throw new IllegalStateException("Matrix.MPERSP_0 must be zero!");
        }
        if (Math.abs(values[Matrix.MPERSP_1] - 0.0f) > EPSILON) {
            throw new IllegalStateException("Matrix.MPERSP_1 must be zero!");
        }
        if (Math.abs(values[Matrix.MPERSP_2] - 1.0f) > EPSILON) {
            throw new IllegalStateException("Matrix.MPERSP_2 must be 1.0f!");
        }
        if (values[Matrix.MSCALE_X] < 0.0f) {
            throw new IllegalStateException("Matrix.MSCALE_X must be a non-negative value!");
        }
        if (values[Matrix.MSCALE_Y] < 0.0f) {
            throw new IllegalStateException("Matrix.MSCALE_Y must be a non-negative value!");
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig eglConfig) {
        // Turn off backface culling
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20Helper.checkGlError();

        // Create the OpenGL Program
        mProgramHandle = GLES20Helper.buildAProgram(mContext,
                R.raw.vertex_universal_integer,
                R.raw.fragment_universal_integer);

        // Used to run ACT on all data types
        mProgramHandlePass2 = GLES20Helper.buildAProgram(mContext,
                R.raw.vertex_pass2_act,
                R.raw.fragment_pass2_act);

        // Create the texture for the input surface
        mTextureHandle = GLES20Helper.createNewGlTexture();
        GLES20Helper.checkGlError();

        // Create the surface texture for interleaved input
        mSurfaceTexture = new MeasuringSurfaceTexture(mTextureHandle);

        // Execute the callback on the main thread
        if (mSurfaceTextureCallback != null) {
            // Posted because this runs on the GL thread and the callback is delivered on the main
            // thread.
            new Handler(Looper.getMainLooper()).post(
                    () -> {
                        // Checked again when the post runs, since onSurfaceDestroyed may have
                        // cleared the texture in between. The lock keeps it from being released
                        // between the check and the call.
                        synchronized (this) {
                            final MeasuringSurfaceTexture surfaceTexture = mSurfaceTexture;
                            if (surfaceTexture != null) {
                                mSurfaceTextureCallback.onSurfaceTextureReady(surfaceTexture);
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, final int width, final int height) {
        // The size feeds the viewport, the pass-2 display resolution and the scale matrices.
        mSurfaceWidth = width;
        mSurfaceHeight = height;

        // Create the settings used for ACT
        switch (mDisplayConfig) {
            case DISPLAY_8x1_PORTRAIT:
                mACTSettings = new ACTSettingsPortraitTablet();
                break;
            case DISPLAY_8x1_LANDSCAPE:
                mACTSettings = new ACTSettingsLandscapeTablet();
                break;
            case DISPLAY_4x4:
                mACTSettings = new ACTSettingsH1(mContext);
                break;
            // Only these three configs have ACT settings; any other display type makes the surface
            // change throw.
            default:
                throw new RuntimeException("Invalid display type!");
        }

        // Make new framebuffers with the correct resolution
        if (mFrameBufferTexture != null) {
            // The old buffers are freed because the new framebuffer is sized to the new surface.
            mFrameBufferTexture.freeBuffers();
        }
        mFrameBufferTexture = new FrameBufferTexture(width, height);

        // Make the callback now that the size is known
        // Execute the callback on the main thread
        if (mSurfaceTextureCallback != null) {
            new Handler(Looper.getMainLooper()).post(
                    () -> {
                        synchronized (this) {
                            final MeasuringSurfaceTexture surfaceTexture = mSurfaceTexture;
                            if (surfaceTexture != null) {
                                mSurfaceTextureCallback.onSurfaceTextureReady(surfaceTexture);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Falls back to the full surface until the input texture reports a non-zero size.
     */
    private ScaleViewport getScaleViewport() {

        Float zero = 0f;
        mDrawScaleType = mScaleType;
        if (mSurfaceTexture == null || mSurfaceTexture.getWidth() == 0 || mSurfaceTexture.getHeight() == 0) {
            ScaleViewport viewport = new ScaleViewport();
            viewport.origin = new Point(0, 0);
            viewport.dimension = new Size(mSurfaceWidth, mSurfaceHeight);
            viewport.cropOffset = new Pair<>(zero, zero);
            return viewport;
        }

        final float widthToHeightRatio = (float) mSurfaceTexture.getWidth() / (float) mSurfaceTexture.getHeight();
        final float widthToHeightRatioSurface = (float) mSurfaceWidth / (float) mSurfaceHeight;

        // Turns CROP_FIT_SQUARE into one of the other two modes
        if (mScaleType == ScaleType.CROP_FIT_SQUARE) {
            // The product is zero or more when both aspect ratios lie on the same side of 1. For
            // example, a 1920x1080 texture (1.78) on a 1080x1920 surface (0.56) gives 0.78 × -0.44
            // < 0, so the mode stays CROP_FIT_SQUARE.
            if ((widthToHeightRatio - 1) * (widthToHeightRatioSurface - 1) >= 0) {
                // reaching here; both aspect ratios are on the same side of 1
                if (widthToHeightRatio > 1f) {
                    // The resolved mode is kept for this frame only, so each frame resolves it
                    // again and getScaleType still reports CROP_FIT_SQUARE.
                    if (widthToHeightRatio > widthToHeightRatioSurface) {
                        // CROP_FIT_SQUARE but wide texture and wide phone -> CROP_FILL
                        mDrawScaleType = ScaleType.CROP_FILL;
                    } else {
                        // CROP_FIT_SQUARE but wide texture and tall phone -> FIT_CENTER
                        mDrawScaleType = ScaleType.FIT_CENTER;
                    }
                } else {
                    if (widthToHeightRatio > widthToHeightRatioSurface) {
                        // CROP_FIT_SQUARE but tall texture and wide phone -> FIT_CENTER
                        mDrawScaleType = ScaleType.FIT_CENTER;
                    } else {
                        // CROP_FIT_SQUARE but tall texture and tall phone -> CROP_FILL
                        mDrawScaleType = ScaleType.CROP_FILL;
                    }
                }
            }
        }

        ScaleViewport viewport = new ScaleViewport();
        viewport.origin = new Point(0, 0);
        viewport.dimension = new Size(mSurfaceWidth, mSurfaceHeight);
        viewport.cropOffset = new Pair<>(zero, zero);
        return viewport;
    }

    @Override
    public void onSurfaceDestroyed() {
        // Release the frame buffer textures
        if (mFrameBufferTexture != null) {
            // freeBuffers resets its ids to -1, so the call in onSurfaceChanged does not delete
            // the same framebuffer or renderbuffer again.
            mFrameBufferTexture.freeBuffers();
        }
        synchronized (this) {
            if (mSurfaceTexture != null) {
                // Nulled so onDrawFrame draws nothing and pending callbacks skip it until
                // onSurfaceCreated makes a new one.
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
        }
    }

    @Override
    public boolean onDrawFrame(GL10 unused) {
        // Nothing can be drawn before onSurfaceCreated builds the surface texture; false reports
        // that no frame was produced.
        if (mSurfaceTexture == null) {
            return false;
        }

        // Latches the newest input frame into the external texture before it is sampled.
        mSurfaceTexture.updateTexImage();

        // Handle view offsets and crop scale type
        final ScaleViewport viewport = getScaleViewport();
        final int viewportX = viewport.origin.x;
        final int viewportY = viewport.origin.y;
        final int viewportWidth = viewport.dimension.getWidth();
        final int viewportHeight = viewport.dimension.getHeight();

        // Prepare matrices for different scale types
        if (mScaleType == ScaleType.MATRIX) {
            // Use the external matrix if it is valid
            if (mExternalTransformationMatrix != null) {
                // Without an external matrix, MATRIX mode keeps whichever draw matrix the previous
                // frame used, or null if none was drawn yet.
                mDrawMatrixInScreenSpace = mExternalTransformationMatrix;
            }
        } else {
            // For all other scale types, generate the matrix for scale type by ourselves
            mDrawMatrixInScreenSpace = mDrawScaleType.getMatrixScreenSpace(
                    mSurfaceWidth,
                    mSurfaceHeight,
                    mSurfaceTexture.getWidth(),
                    mSurfaceTexture.getHeight());
        }

        // Handle any scale type
        // NOTE: the render target might be offsets, so we cannot just use the entire surface
        mDrawMatrixInRenderSpace = ScaleType.convertToRenderSpace(
                mDrawMatrixInScreenSpace,
                mSurfaceWidth,
                mSurfaceHeight,
                mSurfaceTexture.getWidth(),
                mSurfaceTexture.getHeight());

        // resize viewport
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        GLES20Helper.checkGlError("Unable to resize viewport to " + viewportWidth + "x" + viewportHeight);

        // Declare uniforms needed for iView rendering
        float displayResolution[] = new float[2];
        float displayResolutionPass2[] = new float[2];
        float numViewDisplay;   // # views to show
        int displayViewsPerInputViews;
        int viewSkip;
        int viewOffset;
        float interlaceMatrix[] = new float[16];
        float interlaceVector[] = new float[4];
        float texVsize;

        // Fill the display resolution for non-square pixels
        displayResolution[0] = viewportWidth;
        displayResolution[1] = viewportHeight;

        // copy for pass2
        displayResolutionPass2[0] = mSurfaceWidth;
        displayResolutionPass2[1] = mSurfaceHeight;

        // Upper 3x3 identity; the translation row is filled per display config below
        interlaceMatrix[0] = 1;
        interlaceMatrix[4+1] = 1;
        interlaceMatrix[8+2] = 1;

        int numWindows;

        DisplayConfig displayConfig = mDisplayConfig;
        LeiaDisplayManager.BacklightMode backlightMode = LeiaDisplayManager.BacklightMode.MODE_2D;
        LeiaDisplayManager manager = LeiaSDK.getDisplayManager(mContext);
        // Without a display manager the backlight counts as MODE_2D, so the single-pass 2D path is
        // drawn.
        if (manager != null) {
            backlightMode = manager.getBacklightMode();
        }

        if (backlightMode != LeiaDisplayManager.BacklightMode.MODE_3D) {
            displayConfig = DisplayConfig.DISPLAY_2D;    // Not MODE_3D active
        }
        // The 8x1 landscape config keeps its interlaced path even when the backlight is not in
        // MODE_3D.
        if (mDisplayConfig.equals(DisplayConfig.DISPLAY_8x1_LANDSCAPE)) {
            displayConfig =  mDisplayConfig; // Always active
        }

        // Select the correct path based on various settings: viewport setting, recognized display and MODE_3D/MODE_2D active.
        switch (displayConfig) {
            case DISPLAY_4x4:
                numWindows = 4;
                numViewDisplay = 4;
                displayViewsPerInputViews = 1;
                // For example, a 1440-pixel-wide viewport gives 1440 / 4 = 360 here; the next two
                // entries are always 0.
                interlaceMatrix[3 * 4] = 1.0f * viewportWidth / numWindows;
                interlaceMatrix[3 * 4 + 1] = 0.0f * viewportHeight / numViewDisplay;
                interlaceMatrix[3 * 4 + 2] = 0.0f;

                switch (mViewLayout) {
                    case VIEW_2x2:
                        viewOffset = 0;
                        viewSkip = 1;
                        texVsize = 2f;
                        break;
                    case VIEW_2x4:
                        viewOffset = 1;
                        viewSkip = 2;
                        texVsize = 1f;
                        break;
                    default:
                        throw new IllegalStateException("Unexpected ViewLayout enum value: " + mViewLayout);
                }
                break;
            case DISPLAY_8x1_PORTRAIT:
            case DISPLAY_8x1_LANDSCAPE:
                numViewDisplay = numWindows = 8;
                float verticalSign = (displayConfig == DisplayConfig.DISPLAY_8x1_PORTRAIT)? -1 : 1;
                displayViewsPerInputViews = 2;

                // For example, a 1600x2560 viewport gives 3 × 1600 / 8 = 600, ±2560 / 8 = ±320
                // (negative for portrait) and 3 / 8 = 0.375.
                interlaceMatrix[3 * 4] = 3.0f * viewportWidth / numWindows;
                interlaceMatrix[3 * 4 + 1] = verticalSign * 1.0f * viewportHeight / numViewDisplay;
                interlaceMatrix[3 * 4 + 2] = 3.0f * 1f / numWindows;

                // The counts stay 8 for both layouts; VIEW_2x4 also lowers
                // displayViewsPerInputViews from 2 to 1.
                switch (mViewLayout) {
                    case VIEW_2x2:
                        numViewDisplay = numWindows = 8;
                        viewOffset = 2;
                        viewSkip = 1;
                        texVsize = 2f;
                        break;
                    case VIEW_2x4:
                        numViewDisplay = numWindows = 8;
                        displayViewsPerInputViews = 1;
                        viewOffset = 0;
                        viewSkip = 1;
                        texVsize = 1f;
                        break;
                    default:
                        throw new IllegalStateException("Unexpected ViewLayout enum value: " + mViewLayout);
                }
                break;
            // The 2D path leaves the interlace translation at zero and picks a single view through
            // viewOffset.
            case DISPLAY_2D:
                numViewDisplay = 1;
                numWindows = 1;
                displayViewsPerInputViews = 1;
                switch (mViewLayout) {
                    case VIEW_2x2:
                        viewOffset = 1;
                        texVsize = 2f;
                        break;
                    case VIEW_2x4:
                        viewOffset = 3;
                        texVsize = 1f;
                        break;
                    default:
                        throw new IllegalStateException("Unexpected ViewLayout enum value: " + mViewLayout);
                }
                viewSkip = 0;
                break;
            default:
                throw new IllegalStateException("Unexpected DisplayConfig enum value: " + displayConfig);
        }
        // This is always 0; numWindows is 1, 4 or 8 here, never zero.
        interlaceVector[3] = 0.0f / numWindows;

        // Clear the background
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20Helper.checkGlError("Unable to clear background");

        // First pass combines on the framebuffer for 3D display configs
        GLES20.glUseProgram(mProgramHandle);

        // Setting up the texture handler. We want a truecolor (RGB) texture.
        // Binding the texture to the active texture in android
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20Helper.checkGlError();
        // The input is an external OES texture; it sits on unit 0 to match the uViewMxn value set
        // below.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureHandle);
        GLES20Helper.checkGlError();

        // Initialize the uniform data for the shader
        int textureUniform = GLES20.glGetUniformLocation(mProgramHandle, "uViewMxn");
        GLES20Helper.checkGlError("Unable to initialize renderer");
        GLES20.glUniform1i(textureUniform, 0);
        GLES20Helper.checkGlError();

        GLES20Helper.loadFloatIntoProgramUniform(mProgramHandle, "uNumViews", numViewDisplay);
        GLES20Helper.loadFloatBuffer2IntoProgramUniform(mProgramHandle, "uDisplayResolution", displayResolution);
        GLES20Helper.loadMatIntoProgramUniform(mProgramHandle, "uInterlaceMatrix", interlaceMatrix,true);
        GLES20Helper.loadFloatBuffer4IntoProgramUniform(mProgramHandle, "uInterlaceVector", interlaceVector);
        // extra parameters for the fixed 2x2 and 2x4 modes
        GLES20Helper.loadIntIntoProgramUniform(mProgramHandle, "uViewOffset", viewOffset);
        GLES20Helper.loadIntIntoProgramUniform(mProgramHandle, "uViewSkip", viewSkip);
        GLES20Helper.loadFloatIntoProgramUniform(mProgramHandle, "uTexVsize", texVsize);
        GLES20Helper.loadIntIntoProgramUniform(mProgramHandle, "uDisplayViewsPerInputViews", displayViewsPerInputViews);

        // Provide full screen quad vertices
        mVertexBuffer.clear();
        // clear() resets only position and limit; put refills the data and position(0) rewinds it
        // for the attribute pointer.
        mVertexBuffer.put(vertexCoordinates).position(0);
        GLES20Helper.loadFloatBufferIntoProgramAttribute(mProgramHandle, "position", mVertexBuffer, 2);

        // Provide full screen quad texture coordinates
        mTextureBuffer.clear();
        mTextureBuffer.put(textureCoordinates).position(0);
        GLES20Helper.loadFloatBufferIntoProgramAttribute(mProgramHandle, "texCoord", mTextureBuffer, 2);

        // Load the model-view-projection matrix to the Shader
        GLES20Helper.loadMatIntoProgramUniform(mProgramHandle, "uMVP", mDrawMatrixInRenderSpace,false);

        GLES20.glUseProgram(mProgramHandle);
        GLES20Helper.checkGlError("Unable to use program " + mProgramHandle);

        // For 3D display configs, rendering is split into 2 passes:
        // Pass 1: Combine tiles into full RGB res views
        // Pass 2: Apply ACT
        final boolean usesFrameBuffer = (displayConfig != DisplayConfig.DISPLAY_2D) && mShouldApplyACT;

        // 3D configs draw pass 1 into the offscreen framebuffer so pass 2 can apply ACT to it.
        // That target needs its own clear, because the clear above hit the screen.
        if (usesFrameBuffer) {
            // Rendering to the framebuffer
            // We're going to reuse this 'renderTexture2D' texture later
            FrameBufferTexture.useframebuffer(mFrameBufferTexture);
            // render into framebuffer
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }

        // Six vertices: the two triangles of the full-screen quad.
        GLES20Helper.runShaders(6);

        // NOTE: The remap pass and ACT pass are the same for all devices. However, the remap
        // algorithm per-device runs some number of views into the ACT pass.

        if (usesFrameBuffer) {
            // Back to the default framebuffer, which pass 2 draws into.
            FrameBufferTexture.useframebuffer(null);

            // Second pass to do the ACT; operate on the framebuffer texture
            GLES20.glUseProgram(mProgramHandlePass2);

            // Setting up the texture handler.  Change it to (rgb) texture.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20Helper.checkGlError();
            // The pass-1 result is now an ordinary 2D texture on unit 0.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTexture.getColorTexture());
            GLES20Helper.checkGlError();

            // Initialize the uniform data for the pass2 shader
            textureUniform = GLES20.glGetUniformLocation(mProgramHandlePass2, "uViewMxn");
            GLES20Helper.checkGlError("Unable to initialize renderer");
            GLES20.glUniform1i(textureUniform, 0);
            GLES20Helper.checkGlError();

            // mACTSettings follows the base display config chosen in onSurfaceChanged.
            GLES20Helper.loadFloatArrayIntoProgramUniform(mProgramHandlePass2, "uSharpeningX", mACTSettings.mSharpeningX);
            GLES20Helper.loadFloatArrayIntoProgramUniform(mProgramHandlePass2, "uSharpeningY", mACTSettings.mSharpeningY);
            GLES20Helper.loadFloatIntoProgramUniform(mProgramHandlePass2, "uSharpeningCenter", mACTSettings.mSharpeningCenter);
            GLES20Helper.loadFloatIntoProgramUniform(mProgramHandlePass2, "uGamma", mACTSettings.mGamma);
            // Pass 2 covers the whole surface, so it gets the surface size rather than the
            // viewport size.
            GLES20Helper.loadFloatBuffer2IntoProgramUniform(mProgramHandlePass2, "uDisplayResolution", displayResolutionPass2);

            // Pass the vertexes - the quad will fill the screen
            mVertexBuffer.clear();
            mVertexBuffer.put(vertexCoordinates).position(0);
            GLES20Helper.loadFloatBufferIntoProgramAttribute(mProgramHandlePass2, "position", mVertexBuffer, 2);

            // Draw the full screen quad
            GLES20Helper.runShaders(6);
        }
        return true;
    }
}

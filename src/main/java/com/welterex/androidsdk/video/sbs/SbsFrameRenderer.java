/*
 * Draws each incoming side-by-side frame into the current viewport with one of four full-screen
 * shader programs, chosen by the render mode. Each render call stamps the ring's current slot with
 * the time and downloads the input into it. It then runs disparity estimation on the live input,
 * advances the ring and uploads the slot now current as the camera texture. Mode and gain are
 * plain fields that every render call reads.
 */
package com.welterex.androidsdk.video.sbs;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES32;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;

import com.welterex.androidsdk.R;
import com.welterex.androidsdk.video.CircularFrameBuffer;
import com.welterex.androidsdk.video.Frame;
import com.welterex.androidsdk.video.glutils.FullScreenRenderer;
import com.welterex.rectification.util.GlUtils;
import com.welterex.androidsdk.video.glutils.Texture;

import java.util.Objects;

/**
 * Renders incoming SBS frames to the output
 */
class SbsFrameRenderer {
    /**
     * One program per render mode; all four share the same vertex shader and differ only in the
     * fragment shader.
     */
    private final FullScreenRenderer go4vRenderer;
    private final FullScreenRenderer stereoRenderer;
    private final FullScreenRenderer disparityRenderer;
    private final FullScreenRenderer passthruRenderer;
    private final DisparityEstimator disparityEstimator;
    /**
     * render writes into the slot that get returns, calls advance, then displays the slot get
     * returns after that.
     */
    private final CircularFrameBuffer frameBuffer;
    private final DisparityBitmapDownloader downscaler;
    /**
     * Starts null; each render hands the previous texture back to uploadTexture together with the
     * new bitmap.
     */
    private Texture cameraTexture;
    private RenderMode renderMode = RenderMode.GO4V;
    /**
     * Sent to the shader as the uGain uniform on every render call.
     */
    private float gain = 0.5f;

    SbsFrameRenderer(Context context, TextureShape shape) {
        // Initialize disparity estimator and renderers
        disparityEstimator = new DisparityEstimator(context, shape);
        GlUtils.checkGlError();
        go4vRenderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.go4v_fragment);
        stereoRenderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.stereo_fragment);
        disparityRenderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.disparity_fragment);
        passthruRenderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.passthru_fragment);

        // Three frame slots, each backed by a 2000x1000 bitmap.
        frameBuffer = new CircularFrameBuffer(3, new Size(2000, 1000));
        downscaler = new DisparityBitmapDownloader(context, new Size(1000, 1000));
    }

    /**
     * Sets the current rendering mode
     *
     * @param renderMode rendering mode
     */
    void setRenderMode(RenderMode renderMode) {
        // A null mode is rejected here, so both switches in render always see a real value.
        this.renderMode = Objects.requireNonNull(renderMode);
    }

    /**
     * Frees the four shader programs and the estimator.
     */
    void release() {
        go4vRenderer.release();
        passthruRenderer.release();
        stereoRenderer.release();
        disparityRenderer.release();
        disparityEstimator.release();
    }

    RenderMode getRenderMode() {
        return renderMode;
    }

    void setGain(float gain) {
        this.gain = gain;
    }

    /**
     * The callback may be null. outputWidth and outputHeight only set the viewport.
     */
    void render(int inputTextureTarget,
                int inputTextureId,
                DisparityAnalysisCallback disparityAnalysisCallback,
                int outputWidth,
                int outputHeight) {
        // The stamp goes on before processFrame, so the estimator receives the same time as the
        // slot holding this input.
        frameBuffer.get().setTimestamp(SystemClock.uptimeMillis());
        downscaler.downloadWide(inputTextureTarget, inputTextureId, frameBuffer.get().getBitmap());
        // The estimator reads the live input texture, not the ring copy, and returns a texture
        // handle for its disparity map.
        int disparityMap = disparityEstimator.processFrame(inputTextureTarget,
                inputTextureId, frameBuffer.get().getTimestamp(),
                (disparity, reconvergence) -> notifyDisparity(disparityAnalysisCallback,
                        disparity, reconvergence));
        frameBuffer.advance();
        // The log shows how far the displayed frame is from the estimator's result. A frame
        // stamped 1000 with a result stamped 967 logs diff=33.
        long frameTimestamp = disparityEstimator.getResultTimestamp();
        Frame frame = frameBuffer.get();
        Log.v("SbsVideoRenderer", "diff=" + (frame.getTimestamp() - frameTimestamp));
        cameraTexture = GlUtils.uploadTexture(frame.getBitmap(), cameraTexture);
        switch (renderMode) {
            case STEREO:
            case PASSTHRU:
                // STEREO and PASSTHRU discard the estimated map; -1 is then what gets bound to texture
                // unit 1 below.
                disparityMap = -1;
                break;
            case GO4V:
            case DISPARITY:
                break;
            default:
                throw new RuntimeException("renderFourView: bad renderMode !!");
        }
        // Render to frame buffer
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        FullScreenRenderer renderer;
        switch (renderMode) {
            case GO4V:
                renderer = go4vRenderer;
                break;
            case STEREO:
                renderer = stereoRenderer;
                break;
            case DISPARITY:
                renderer = disparityRenderer;
                break;
            case PASSTHRU:
                renderer = passthruRenderer;
                break;
            default:
                throw new IllegalStateException();
        }
        renderer.prerender();
        // Uniforms are looked up on every call. A name the program lacks gives location -1, and
        // glUniform calls on -1 are ignored by OpenGL ES.
        int cameraTexLocation = GLES32.glGetUniformLocation(renderer.getProgram(), "cameraTex");
        GLES20.glActiveTexture(GLES32.GL_TEXTURE0);
        GlUtils.checkGlError();
        // The frame was uploaded into a plain 2D texture above.
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, cameraTexture.getHandle());
        GlUtils.checkGlError();
        GLES32.glUniform1i(cameraTexLocation, 0);
        GlUtils.checkGlError();
        int disparityTexLocation = GLES32.glGetUniformLocation(renderer.getProgram(), "disparityTex");
        // The disparity map goes to texture unit 1, next to the camera image on unit 0.
        GLES20.glActiveTexture(GLES32.GL_TEXTURE1);
        GlUtils.checkGlError();
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, disparityMap);
        GlUtils.checkGlError();
        GLES32.glUniform1i(disparityTexLocation, 1);
        GlUtils.checkGlError();
        GLES32.glUniform1f(GLES32.glGetUniformLocation(renderer.getProgram(), "uGain"), gain);
        GlUtils.checkGlError();
        // Reconvergence is always sent as 0 here, whatever value the estimator reports to the
        // callback.
        GLES32.glUniform1f(GLES32.glGetUniformLocation(renderer.getProgram(), "reconvergence"), 0);
        GlUtils.checkGlError();
        renderer.render();
    }

    /**
     * Skips the report when no callback was given, so render accepts a null callback.
     */
    private static void notifyDisparity(DisparityAnalysisCallback disparityAnalysisCallback, float disparity, float reconvergence) {
        if (disparityAnalysisCallback != null) {
            disparityAnalysisCallback.onDisparityAnalysis(disparity, reconvergence);
        }
    }
}

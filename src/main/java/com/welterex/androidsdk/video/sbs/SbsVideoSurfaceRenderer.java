/*
 * Owns a render thread with its own GL context on the given output surface and turns frames
 * arriving on a SurfaceTexture into output. The thread creates the GL objects, hands the
 * SurfaceTexture to the caller, then waits on lock until requestRender or release wakes it; each
 * new frame also calls requestRender. Each render draws the frame through the convergence shader
 * into an offscreen framebuffer sized to the surface. That texture then goes to the
 * SbsFrameRenderer pipeline before buffers are swapped. Other settings are plain fields read by
 * the render thread; only the render mode is handed over under lock.
 */
package com.welterex.androidsdk.video.sbs;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES32;
import android.view.Surface;

import com.welterex.androidsdk.R;
import com.selvaria.depthview.FrameBufferTexture;
import com.welterex.androidsdk.video.glutils.FullScreenRenderer;
import com.welterex.rectification.util.GlUtils;
import com.welterex.androidsdk.video.glutils.InputSurface;

import java.util.Objects;

/**
 * Renders frames arriving on a SurfaceTexture onto the given surface on a dedicated render thread.
 */
public class SbsVideoSurfaceRenderer {

    /**
     * The render thread holds this lock for its whole loop except while waiting, so renderFrame
     * runs with it held, and setRenderMode blocks during a render.
     */
    private final Object lock = new Object();
    private final TextureShape shape;


    private final Context context;
    private final SurfaceTextureCallback surfaceTextureCallback;
    private final InputSurface inputSurface;
    private SurfaceTexture surfaceTexture;

    /**
     * Both flags are written without the lock, then the writer notifies under it; the loop reads
     * them under the lock.
     */
    private boolean renderRequested;
    private boolean releaseRequested;
    private int textureId;

    private SbsFrameRenderer renderPipeline;
    /**
     * Kept until the pipeline is created on the render thread, which then applies and clears it.
     */
    private RenderMode pendingRenderMode;
    private FullScreenRenderer fullScreenRenderer;
    private FrameBufferTexture frameBuffer;
    private int frameWidth;
    private int frameHeight;

    /** Convergence value passed to the convergence shader */
    private float convergence = 0;

    /**
     * Applied to the pipeline when it is created and on every setGain call after that.
     */
    private float gain = 1.0f;
    private final DisparityAnalysisCallback disparityCallback;

    public void setRenderMode(RenderMode mode) {
        Objects.requireNonNull(mode);
        // Under the lock that the render thread holds while it creates the pipeline, so the mode
        // is either pending before it checks or set on the pipeline after.
        synchronized (lock) {
            if (renderPipeline == null) {
                pendingRenderMode = mode;
            } else {
                renderPipeline.setRenderMode(mode);
            }
        }
        requestRender();
    }

    public float getConvergence() {
        return convergence;
    }
    public float getGain() {
        return gain;
    }

    public RenderMode getRenderMode() {
        // Before the first render this returns GO4V even if a different mode is pending.
        return renderPipeline != null ? renderPipeline.getRenderMode() : RenderMode.GO4V;
    }

    public void release(){
        // If a render is also pending, the loop draws it first and then tears down.
        releaseRequested = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }
    public void requestRender(){
        renderRequested = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Does not request a render; the value is read on the next frame.
     */
    public void setConvergence(float convergence) {
        this.convergence = convergence;
    }

    public void setGain(float gain) {
        this.gain = gain;
        // Before the pipeline exists, the gain is applied when renderFrame creates it.
        if (renderPipeline != null) {
            renderPipeline.setGain(gain);
        }
    }

    public SbsVideoSurfaceRenderer(Context context,
                                   Surface surface,
                                   TextureShape shape,
                                   SurfaceTextureCallback surfaceTextureCallback) {
       // No disparity callback is passed on.
       this(context, surface, shape,  surfaceTextureCallback, null);
    }

    public SbsVideoSurfaceRenderer(Context context,
                                   Surface surface,
                                   TextureShape shape,
                                   SurfaceTextureCallback surfaceTextureCallback,
                                   DisparityAnalysisCallback disparityCallback) {
        this.context = context;
        inputSurface = new InputSurface(surface);
        this.surfaceTextureCallback = surfaceTextureCallback;
        this.shape = Objects.requireNonNull(shape);
        this.disparityCallback = disparityCallback;
        // initGl runs outside the lock; a request made meanwhile only sets the flag, which the
        // loop sees before it first waits.
        Thread thread = new Thread() {
            @Override
            public void run() {
                initGl();
                renderLoop(SbsVideoSurfaceRenderer.this);
            }
        };
        thread.setName("go4v_renderer");
        thread.start();
    }

    private void initGl() {
        inputSurface.makeCurrent();

        // Created detached from any GL context, so renderFrame attaches it to textureId for each
        // frame.
        surfaceTexture = new SurfaceTexture(false);

        fullScreenRenderer = new FullScreenRenderer(
                context,
                R.raw.vertex,
                R.raw.convergence_fragment
        );

        final var textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];

        GlUtils.checkGlError();

        frameWidth = inputSurface.getWidth();
        frameHeight = inputSurface.getHeight();
        // The offscreen target matches the output surface size.
        frameBuffer = new FrameBufferTexture(frameWidth, frameHeight, false);

        // A 1000x1000 default size for producers that do not set their own buffer size.
        surfaceTexture.setDefaultBufferSize(1000,1000);
        // The caller gets the SurfaceTexture on the render thread, before the frame listener is
        // set.
        surfaceTextureCallback.onSurfaceTextureReady(surfaceTexture);
        surfaceTexture.setOnFrameAvailableListener(this::onFrameAvailable);
        GlUtils.checkGlError();
        inputSurface.makeUnCurrent();
    }

    private void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    private void renderFrame() {
        inputSurface.makeCurrent();

        // Attached and detached around every frame, including the early return below.
        surfaceTexture.attachToGLContext(textureId);
        surfaceTexture.updateTexImage();
        int inputWidth = inputSurface.getWidth();
        int inputHeight = inputSurface.getHeight();
        // With a zero-size surface the frame is latched but nothing is drawn.
        if (inputHeight == 0 || inputWidth == 0) {
            surfaceTexture.detachFromGLContext();
            inputSurface.makeUnCurrent();
            return;
        }
        // A resized surface frees and reallocates the offscreen framebuffer, e.g. after rotation.
        if (inputWidth != frameWidth || inputHeight != frameHeight) {
            frameBuffer.freeBuffers();
            frameWidth = inputWidth;
            frameHeight = inputHeight;
            frameBuffer = new FrameBufferTexture(frameWidth, frameHeight, false);
        }


        // The pipeline is created lazily here, with the context current and the lock held.
        if (renderPipeline == null) {
            renderPipeline = new SbsFrameRenderer(context, shape);
            renderPipeline.setGain(gain);
            if (pendingRenderMode != null) {
                renderPipeline.setRenderMode(pendingRenderMode);
                pendingRenderMode = null;
            }
        }

        // The convergence pass draws into the offscreen framebuffer, not the surface.
        FrameBufferTexture.useframebuffer(frameBuffer);
        GLES32.glActiveTexture(GLES32.GL_TEXTURE0);
        GLES32.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES32.glViewport(0, 0, inputSurface.getWidth(), inputSurface.getHeight());
        GLES32.glClearColor(0.0f, 0.5f, 0.0f, 1.0f);
        GLES32.glClear(GLES32.GL_COLOR_BUFFER_BIT);

        fullScreenRenderer.prerender();
        // The uniform is looked up and set on every frame, so the latest setConvergence value is
        // used.
        int convergenceLoc = GLES32.glGetUniformLocation(fullScreenRenderer.getProgram(), "uConvergence");
        GLES32.glUniform1f(convergenceLoc, convergence);
        GlUtils.checkGlError();
        fullScreenRenderer.render();
        GlUtils.checkGlError();

        GLES32.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        // Switches away from frameBuffer before the pipeline reads its color texture.
        FrameBufferTexture.useframebuffer(null);

        renderPipeline.render(GLES32.GL_TEXTURE_2D, frameBuffer.getColorTexture(), disparityCallback, inputSurface.getWidth(), inputSurface.getHeight());

        surfaceTexture.detachFromGLContext();
        inputSurface.swapBuffers();

        inputSurface.makeUnCurrent();
    }

    /**
     * Each wakeup renders at most one frame, then checks for release. It waits only while nothing
     * is requested, so a request made before the loop first waits is not lost.
     */
    static void renderLoop(SbsVideoSurfaceRenderer renderer) {
        Objects.requireNonNull(renderer);
        try {
            synchronized (renderer.lock) {
                for (; ; ) {
                    // Waits only while neither flag is set.
                    while (!renderer.renderRequested && !renderer.releaseRequested) {
                        renderer.lock.wait();
                    }
                    if (renderer.renderRequested) {
                        renderer.renderRequested = false;
                        renderer.renderFrame();
                    }
                    // Release is checked after any pending render, so one last frame can be drawn.
                    if (renderer.releaseRequested) {
                        break;
                    }
                }
                // The GL objects are freed while their context is current, and the context goes
                // last.
                renderer.inputSurface.makeCurrent();
                if (renderer.renderPipeline != null) {
                    renderer.renderPipeline.release();
                }
                if (renderer.frameBuffer != null) {
                    renderer.frameBuffer.freeBuffers();
                }
                if (renderer.fullScreenRenderer != null) {
                    renderer.fullScreenRenderer.release();
                }
                // Deletes the generated texture name, which every frame attached.
                GLES20.glDeleteTextures(1, new int[]{renderer.textureId}, 0);
                if (renderer.surfaceTexture != null) {
                    renderer.surfaceTexture.release();
                }
                GlUtils.checkGlError();
                renderer.inputSurface.makeUnCurrent();
                renderer.inputSurface.release();
            }
        } catch (InterruptedException e) {
            // An interrupt ends the render thread with this exception, skipping the cleanup above.
            throw new IllegalStateException(e);
        }
    }


    /**
     * Called once, on the render thread, from initGl.
     */
    public interface SurfaceTextureCallback {
        void onSurfaceTextureReady(SurfaceTexture surfaceTexture);
    }
}

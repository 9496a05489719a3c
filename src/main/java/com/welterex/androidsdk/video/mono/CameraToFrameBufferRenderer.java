/*
 * Draws the camera's external OES texture into an offscreen framebuffer texture with a single
 * full-screen shader pass, so the frame can be sampled as an ordinary color texture. The
 * constructor creates the source texture id, the shader renderer and the framebuffer at the given
 * size, so it needs a current GL context. Callers get the input id from getSourceTextureId, call
 * drawFrame each frame, then read getTextureId; release frees all three GL objects.
 */
package com.welterex.androidsdk.video.mono;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES32.*;
import static com.selvaria.depthview.FrameBufferTexture.useframebuffer;
import static com.welterex.rectification.util.GlUtils.checkGlError;

import android.content.Context;

import com.welterex.androidsdk.R;
import com.selvaria.depthview.FrameBufferTexture;
import com.welterex.androidsdk.video.glutils.FullScreenRenderer;

import java.lang.ref.WeakReference;

/**
 * Renders the camera view onto a frame buffer to be used in convergence.
 */
public class CameraToFrameBufferRenderer {
    /**
     * Held weakly and read only by initResources, so this renderer does not keep the Context alive
     * after construction.
     */
    private final WeakReference<Context> contextRef;
    private int sourceTextureId;
    private FrameBufferTexture frameBufferTexture;
    private FullScreenRenderer fullScreenRenderer;
    private int width, height;

    public CameraToFrameBufferRenderer(Context context, int width, int height) {
        contextRef = new WeakReference<>(context);
        this.width = width;
        this.height = height;
        initResources();
    }

    private void initResources() {
        Context context = contextRef.get();
        // With the context already gone nothing is allocated, and release then skips all cleanup
        // because fullScreenRenderer stays null.
        if (context == null) return;
        int[] textures = new int[1];
        glGenTextures(1, textures, 0);
        sourceTextureId = textures[0];
        checkGlError();
        fullScreenRenderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.convergence_fragment);
        frameBufferTexture = new FrameBufferTexture(width, height,false);
    }

    public void drawFrame(int width,int height) {
        // A size change, for example 1280x720 to 1920x1080, frees the old framebuffer and builds a
        // new one, so a texture id read earlier from getTextureId no longer names the output.
        if(this.width != width || this.height != height){
            frameBufferTexture.freeBuffers();
            this.width = width;
            this.height = height;
            frameBufferTexture = new FrameBufferTexture(width, height,false);
        }
        useframebuffer(frameBufferTexture);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_EXTERNAL_OES, sourceTextureId);
        glViewport(0, 0, this.width, this.height);

        // The target is cleared to opaque green first, so any pixel the shader pass does not cover
        // shows green.
        glClearColor(0.0F, 0.5f, 0.0f, 1.0f);
        glClear(GL_COLOR_BUFFER_BIT);
        fullScreenRenderer.prerender();
        checkGlError();
        fullScreenRenderer.render();
        checkGlError();
        // Both the external texture and the framebuffer are unbound after the pass, so later
        // drawing in this context does not go through this pass's bindings.
        glBindTexture(GL_TEXTURE_EXTERNAL_OES, 0);
        useframebuffer(null);
    }

    public final int getSourceTextureId() {
        return sourceTextureId;
    }

    public final int getTextureId() {
        return frameBufferTexture.getColorTexture();
    }

    public void release() {
        if (fullScreenRenderer != null) {
            fullScreenRenderer.release();
            // Set together with the renderer in initResources.
            frameBufferTexture.freeBuffers();
            glDeleteTextures(1, new int[]{sourceTextureId}, 0);
        }
    }
}

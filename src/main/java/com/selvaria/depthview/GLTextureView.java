/*
 * Draws a Renderer into this TextureView from a GL thread of its own, the way GLSurfaceView does.
 * When the view's SurfaceTexture becomes available, a GLThread builds an EGL14 display, config,
 * context and window surface, calls onSurfaceCreated, then loops: it waits on the shared lock
 * until there is work, calls onSurfaceChanged after a resize, calls onDrawFrame, and swaps buffers
 * when a frame was drawn. The UI thread and the GL thread share the render mode and the thread's
 * flags, always under the lock and with notifyAll after each change. The client version and config
 * sizes are read once, during EGL setup, so they only take effect if set before the surface is
 * available. Destroying the surface sets exit and joins the thread, which then runs renderer
 * cleanup and tears down EGL.
 */
package com.selvaria.depthview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView drawn by a Renderer on a GL thread of its own, with its own EGL context, like a
 * GLSurfaceView: continuously or when asked (its render modes).
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        /** Returns false when nothing was drawn, so there is nothing to show. */
        boolean onDrawFrame(GL10 gl);

        void onSurfaceDestroyed();
    }

    /**
     * Guards every field the two threads share: thread, renderMode, and the GLThread's width,
     * height, sizeChanged, renderRequested and exit. Each change is followed by notifyAll so the
     * waiting loop checks its condition again.
     */
    private final Object lock = new Object();
    private int clientVersion = 2;
    /**
     * Bit sizes for red, green, blue, alpha, depth and stencil, in that order; indices 0 to 5 go
     * straight into the EGL attribute list.
     */
    private int[] configSizes = {8, 8, 8, 8, 0, 0};
    private Renderer renderer;
    /**
     * In continuous mode the wait condition is false, so frames are drawn back to back; in
     * RENDERMODE_WHEN_DIRTY only a render request, a resize or exit wakes the thread.
     */
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private GLThread thread;

    public GLTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GLTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public GLTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
        configSizes = new int[]{red, green, blue, alpha, depth, stencil};
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    /**
     * The notify lets a thread that is waiting in dirty mode start drawing as soon as the mode
     * becomes continuous.
     */
    public void setRenderMode(int renderMode) {
        synchronized (lock) {
            this.renderMode = renderMode;
            lock.notifyAll();
        }
    }

    /**
     * Before the surface exists the thread is null and the request is dropped; a new thread starts
     * with renderRequested true, so it still draws its first frame.
     */
    public void requestRender() {
        synchronized (lock) {
            if (thread != null) {
                thread.renderRequested = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * A new thread is created each time the surface becomes available; the previous one is ended
     * in onSurfaceTextureDestroyed.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (lock) {
            thread = new GLThread(surface, width, height);
            thread.start();
        }
    }

    /**
     * Only recorded here; the GL thread calls onSurfaceChanged with the new size before its next
     * draw.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        synchronized (lock) {
            if (thread != null) {
                thread.width = width;
                thread.height = height;
                thread.sizeChanged = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture, so the method first waits
     * for the GL thread to finish drawing and tear down EGL. The join happens outside the lock:
     * the thread must take the lock again to see exit, so joining while holding it would deadlock.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        GLThread ending;
        synchronized (lock) {
            ending = thread;
            thread = null;
            if (ending != null) {
                ending.exit = true;
                lock.notifyAll();
            }
        }
        if (ending != null) {
            try {
                ending.join();
            } catch (InterruptedException e) {
                // Keeps the interrupt status for the caller.
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class GLThread extends Thread {
        private final SurfaceTexture surface;
        int width;
        int height;
        /**
         * Both start true, so the first pass calls onSurfaceChanged with the initial size and
         * draws one frame, even in dirty mode.
         */
        boolean sizeChanged = true;
        boolean renderRequested = true;
        boolean exit;

        GLThread(SurfaceTexture surface, int width, int height) {
            super("GLTextureView");
            this.surface = surface;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // The major version goes into index 0 and the minor into index 1 of the same array.
            EGL14.eglInitialize(display, version, 0, version, 1);
            int[] attributes = {
                    EGL14.EGL_RED_SIZE, configSizes[0], EGL14.EGL_GREEN_SIZE, configSizes[1],
                    EGL14.EGL_BLUE_SIZE, configSizes[2], EGL14.EGL_ALPHA_SIZE, configSizes[3],
                    EGL14.EGL_DEPTH_SIZE, configSizes[4], EGL14.EGL_STENCIL_SIZE, configSizes[5],
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            // Asks for a single matching config and uses configs[0].
            EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, new int[1], 0);
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE}, 0);
            EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
            // GL10 and the config are passed as null, so renderers have to make their own GLES20
            // calls.
            renderer.onSurfaceCreated(null, null);
            try {
                while (true) {
                    int drawWidth;
                    int drawHeight;
                    boolean resize;
                    synchronized (lock) {
                        // Blocks only when in dirty mode with nothing requested, no resize pending
                        // and no exit.
                        while (!exit && !renderRequested && renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY && !sizeChanged) {
                            lock.wait();
                        }
                        if (exit) {
                            break;
                        }
                        // The flags are copied and cleared under the lock so the renderer runs
                        // without holding it; a resize or request that arrives during a draw sets
                        // its flag again and is handled on the next pass.
                        renderRequested = false;
                        resize = sizeChanged;
                        sizeChanged = false;
                        drawWidth = width;
                        drawHeight = height;
                    }
                    if (resize) {
                        renderer.onSurfaceChanged(null, drawWidth, drawHeight);
                    }
                    // When onDrawFrame returns false the swap is skipped, so nothing new is posted
                    // to the surface.
                    if (renderer.onDrawFrame(null)) {
                        EGL14.eglSwapBuffers(display, eglSurface);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // Runs after exit and after an interrupt; renderer cleanup runs while the context
                // is still current, before the context is unbound and the surface and context are
                // destroyed.
                renderer.onSurfaceDestroyed();
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, eglSurface);
                EGL14.eglDestroyContext(display, context);
            }
        }
    }
}

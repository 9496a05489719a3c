/*
 * Sets up EGL so that GL drawing on the calling thread reaches a Surface. The constructor
 * initialises the default display, picks an RGBA8888 config that can render ES3, and creates a
 * context and a window surface from that config. makeCurrent binds both to the calling thread,
 * GLES calls then draw, and swapBuffers posts the frame to the Surface, while makeUnCurrent
 * detaches them again. release destroys the surface and context, terminates the display, releases
 * the Surface as well, and puts every handle back to its EGL "none" value.
 */
package com.welterex.androidsdk.video.glutils;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.welterex.rectification.util.GlUtils;

/**
 * An EGL 1.4 display, a GLES 3 context and a window surface on the given Surface, so that GL
 * output lands in that Surface (a view, an ImageReader or an encoder).
 */
public class InputSurface {
    /**
     * Handles start as the EGL "none" values and release restores them, so release can tell from
     * the display whether EGL was set up.
     */
    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    private Surface mSurface;

    public InputSurface(Surface surface) {
        if (surface == null) {
            throw new NullPointerException("surface");
        }
        mSurface = surface;
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // eglInitialize writes the major version into version[0] and the minor into version[1];
        // nothing reads them afterwards.
        int[] version = new int[2];
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        // EGL_OPENGL_ES3_BIT_KHR limits the choice to configs that can back the ES3 context
        // requested below; EGL_NONE ends the key/value list.
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is requested, and numConfigs[0] is 0 when none matches, so both the
        // call's result and the count are checked.
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] < 1) {
            throw new RuntimeException("unable to find an RGBA8888 ES3 EGL config");
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE};
        // EGL_NO_CONTEXT as the share context means no GL objects are shared with other contexts.
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        // On failure eglCreateContext returns EGL_NO_CONTEXT and records an error, which
        // checkEglError turns into an exception.
        checkEglError("eglCreateContext");
        // Created from the same config as the context, so the two can be made current together.
        mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], mSurface, new int[]{EGL14.EGL_NONE}, 0);
        checkEglError("eglCreateWindowSurface");
    }

    /**
     * Binds the context and the surface, as both draw and read target, to the calling thread; GLES
     * calls, Texture included, need this first.
     */
    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public void makeUnCurrent() {
        if (!EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            throw new RuntimeException("eglMakeCurrent to none failed");
        }
    }

    /**
     * Posts the frame drawn since the last swap to the Surface; an EGL failure returns false
     * instead of throwing.
     */
    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
    }

    /** Width of the surface as it is now; it follows the Surface when that is resized. */
    public int getWidth() {
        return querySurface(EGL14.EGL_WIDTH);
    }

    public int getHeight() {
        return querySurface(EGL14.EGL_HEIGHT);
    }

    /** Reads the current framebuffer back into a new bitmap, top row first. */
    public Bitmap getBitmap(int width, int height) {
        // GlUtils reads the framebuffer bound now, which after makeCurrent is this surface, so
        // this must run on the thread where the context is current.
        return GlUtils.readBitmap(width, height);
    }

    public void release() {
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            // Surface and context are destroyed before eglTerminate, because both are only valid
            // while the display is initialised.
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
        }
        mSurface.release();
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLSurface = EGL14.EGL_NO_SURFACE;
        mSurface = null;
    }

    private int querySurface(int what) {
        int[] value = new int[1];
        // A failed query leaves value[0] at 0, so width and height then read 0 instead of
        // throwing.
        EGL14.eglQuerySurface(mEGLDisplay, mEGLSurface, what, value, 0);
        return value[0];
    }

    private void checkEglError(String msg) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            // The code is printed in hex so that it can be matched against the EGL error
            // constants.
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}

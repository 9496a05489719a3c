package com.welterex.androidsdk.video.glutils;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

/**
 * Robolectric's EGL gives every surface the size 0, so renderers that follow their surface's size
 * draw nothing. This test display (registered in robolectric.properties) gives every EGL surface
 * the size of a 1280x800 screen.
 */
@Implements(EGL14.class)
public class ShadowSizedEGL14 extends ShadowEGL14 {
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 800;

    @Implementation
    protected static boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value, int offset) {
        value[offset] = attribute == EGL14.EGL_WIDTH ? WIDTH : attribute == EGL14.EGL_HEIGHT ? HEIGHT : 0;
        return true;
    }
}

package com.welterex.rectification.util;

import android.opengl.GLES20;

public class GlUtils {

    private GlUtils() {}

    /**
     * Throws on the first pending GL error. glGetError returns one flag per call, so other flags
     * may still be pending.
     */
    public static void checkGlError() {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new IllegalStateException(String.format("GL ERROR 0x%x", error));
        }
    }


}

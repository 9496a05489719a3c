/*
 * Generates a single texture name in the constructor and deletes it in release; getHandle hands it
 * out for binding, and no texture storage is allocated here.
 */
package com.welterex.androidsdk.video.glutils;

import android.opengl.GLES20;

/** One GL texture name; needs a current context. */
public class Texture {
    private final int mHandle;

    public Texture() {
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        mHandle = names[0];
    }

    public int getHandle() {
        return mHandle;
    }

    public void release() {
        GLES20.glDeleteTextures(1, new int[]{mHandle}, 0);
    }
}

package com.welterex.androidsdk.video.glutils;

import android.opengl.GLES20;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Robolectric's GL keeps no uniforms. This test GL gives each uniform name its own location and keeps
 * the last 4x4 matrix set at each, by name.
 */
@Implements(GLES20.class)
public class ShadowUniformGLES20 extends ShadowGLES20 {
    public static final Map<String, float[]> matrices = new ConcurrentHashMap<>();
    private static final List<String> names = new CopyOnWriteArrayList<>();

    @Implementation
    protected static synchronized int glGetUniformLocation(int program, String name) {
        if (!names.contains(name)) {
            names.add(name);
        }
        return names.indexOf(name);
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        matrices.put(names.get(location), Arrays.copyOfRange(value, offset, offset + 16));
    }
}

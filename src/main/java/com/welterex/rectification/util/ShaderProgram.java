package com.welterex.rectification.util;

import android.content.Context;
import android.opengl.GLES20;

import com.welterex.androidsdk.video.mono.FileUtil;
import com.welterex.androidsdk.video.mono.GLHelper;

/**
 * A GL program linked from a vertex and a fragment shader read from raw resources, on the
 * calling thread's current context. A shader that fails to link throws.
 */
public class ShaderProgram {
    private int mHandle;

    public ShaderProgram(Context context, int vertexRawRes, int fragmentRawRes) {
        mHandle = GLHelper.buildShaderProgram("ShaderProgram",
                FileUtil.readTextFileFromRawResource(context, vertexRawRes),
                FileUtil.readTextFileFromRawResource(context, fragmentRawRes));
    }

    public int getHandle() {
        return mHandle;
    }

    public void release() {
        GLES20.glDeleteProgram(mHandle);
        mHandle = 0;
    }
}

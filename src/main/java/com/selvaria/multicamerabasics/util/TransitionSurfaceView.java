/*
 * A GLSurfaceView whose two constructors both request an OpenGL ES 3 context and an EGL config
 * with 8 bits each of red, green, blue, alpha and depth, and no stencil.
 */
package com.selvaria.multicamerabasics.util;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class TransitionSurfaceView extends GLSurfaceView
{
    public TransitionSurfaceView(Context context)
    {
        super(context);
        setEGLContextClientVersion(3);
        super.setEGLConfigChooser(8, 8, 8, 8, 8, 0);
    }

    public TransitionSurfaceView(Context context, AttributeSet attr)
    {
        super(context, attr);
        setEGLContextClientVersion(3);
        super.setEGLConfigChooser(8, 8, 8, 8, 8, 0);
    }
}

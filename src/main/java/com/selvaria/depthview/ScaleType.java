package com.selvaria.depthview;

import android.graphics.Matrix;
import android.graphics.RectF;

/** How the input is placed on the surface. */
public enum ScaleType {
    /** Stretched over the whole surface. */
    FILL,
    /** By the matrix given to the view. */
    MATRIX,
    /** Like CROP_FILL or FIT_CENTER, whichever keeps a square-ish input whole (chosen per frame). */
    CROP_FIT_SQUARE,
    /** Scaled to cover the surface, centred, the overflow cut off. */
    CROP_FILL,
    /** Scaled to fit inside the surface, centred. */
    FIT_CENTER;

    /** Maps the input's pixels to the surface's pixels (y down). */
    public Matrix getMatrixScreenSpace(int surfaceWidth, int surfaceHeight, int textureWidth, int textureHeight) {
        Matrix matrix = new Matrix();
        if (this == MATRIX || textureWidth <= 0 || textureHeight <= 0) {
            return matrix;
        }
        RectF texture = new RectF(0, 0, textureWidth, textureHeight);
        RectF surface = new RectF(0, 0, surfaceWidth, surfaceHeight);
        switch (this) {
            case FILL:
                matrix.setRectToRect(texture, surface, Matrix.ScaleToFit.FILL);
                break;
            case CROP_FILL: {
                float scale = Math.max((float) surfaceWidth / textureWidth, (float) surfaceHeight / textureHeight);
                matrix.setScale(scale, scale);
                matrix.postTranslate((surfaceWidth - textureWidth * scale) / 2, (surfaceHeight - textureHeight * scale) / 2);
                break;
            }
            default:
                matrix.setRectToRect(texture, surface, Matrix.ScaleToFit.CENTER);
                break;
        }
        return matrix;
    }

    /**
     * The same placement as a column-major 4x4 matrix for the full-screen quad (-1..1, y up): the
     * quad stands for the input, the result is in the surface's clip space. A null or unusable
     * matrix fills the surface.
     */
    public static float[] convertToRenderSpace(Matrix screenSpace, int surfaceWidth, int surfaceHeight, int textureWidth, int textureHeight) {
        float[] render = new float[16];
        android.opengl.Matrix.setIdentityM(render, 0);
        if (screenSpace == null || textureWidth <= 0 || textureHeight <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return render;
        }
        float[] v = new float[9];
        screenSpace.getValues(v);
        float scaleX = v[Matrix.MSCALE_X] * textureWidth / surfaceWidth;
        float scaleY = v[Matrix.MSCALE_Y] * textureHeight / surfaceHeight;
        render[0] = scaleX;
        render[5] = scaleY;
        render[12] = scaleX + 2 * v[Matrix.MTRANS_X] / surfaceWidth - 1;
        render[13] = 1 - scaleY - 2 * v[Matrix.MTRANS_Y] / surfaceHeight;
        return render;
    }
}

/*
 * Renders a depth-of-field effect from a main bitmap and a mask bitmap on the GPU and returns it
 * as a new bitmap. An offscreen GL surface on an ImageReader and a shader renderer are built
 * lazily by process and reused by later calls. setSize only flags a new output size, and the next
 * process call tears everything down and rebuilds it. Each call tries up to ten times, releasing
 * GL state after a failure, and returns the unchanged main bitmap if every attempt fails.
 */
package com.welterex.dof;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.opengl.GLES20;
import android.util.Log;
import android.util.Size;

import com.welterex.androidsdk.R;
import com.welterex.androidsdk.video.glutils.InputSurface;
import com.welterex.rectification.util.GlUtils;

public class DofProcessor {
    private final Context context;
    private DofQuadRenderer dofRenderer;
    private InputSurface inputSurface;
    private int width;
    private int height;
    /**
     * Set by setSize and cleared by process, so the rebuild runs inside process, where the surface
     * is made current.
     */
    private boolean sizeChanged = false;
    private ImageReader imageReader;

    public DofProcessor(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
    }

    public Bitmap process(Bitmap main, Bitmap mask) {
        return process(main, mask, 0.2f, 0f, 1.0f);
    }

    public Bitmap process(Bitmap main, Bitmap mask, float alpha, float dof, float sharpenLevel) {
        int attempt = 0;
        while (attempt++ < 10) {
            try {
                try {
                    if (sizeChanged) {
                        sizeChanged = false;
                        release();
                    }

                    // The reader holds one RGBA_8888 image at the output size, and the surface is
                    // made current before the texture uploads and renderer creation below, which
                    // need its context.
                    if (inputSurface == null) {
                        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
                        inputSurface = new InputSurface(imageReader.getSurface());
                        inputSurface.makeCurrent();
                    }
                    int mainTexture = GlUtils.uploadTexture(main, true, true);
                    try {
                        int maskTexture = GlUtils.uploadTexture(mask, true, true);
                        if (dofRenderer == null)
                            dofRenderer = new DofQuadRenderer(context, R.raw.dof_vertex, R.raw.dof_fragment);

                        // The order here is sharpenLevel, dof, alpha, the reverse of this method's
                        // parameters; the first size is the source image's and the second the
                        // output's.
                        dofRenderer.prerender(GLES20.GL_TEXTURE_2D, mainTexture, maskTexture, new Size(main.getWidth(), main.getHeight()), new Size(width, height), sharpenLevel, dof, alpha);
                        dofRenderer.render();
                        Bitmap bitmap = inputSurface.getBitmap(width, height);
                        // This call's two textures go once drawn; on a failure, release takes
                        // them with the context.
                        GLES20.glDeleteTextures(2, new int[]{mainTexture, maskTexture}, 0);
                        // A transparent black top-left pixel counts as nothing drawn, and the
                        // attempt is retried like any other render failure.
                        if (bitmap.getPixel(0, 0) == 0)
                            throw new RuntimeException("Bitmap is blank!");
                        return bitmap;
                    } catch (RuntimeException e) {
                        Log.w("DOF", "Attempt " + attempt + " failed to render", e);
                    }
                }
                catch (RuntimeException e) {
                    Log.w("DOF", "Attempt " + attempt + " failed to set up", e);
                }
                // Reached only after a failure, so the next attempt starts from a new reader,
                // surface and renderer.
                release();
            }
            catch (RuntimeException e) {
                // If release itself throws, the references are still dropped so that the next
                // attempt builds new ones.
                inputSurface = null;
                dofRenderer = null;
            }
        }
        // The loop's last check counted one past the attempts made.
        Log.e("DOF", "Failed to process with " + (attempt - 1) + " attempts.");
        return main;
    }

    public void release() {
        if (inputSurface != null) {
            inputSurface.makeUnCurrent();
            inputSurface.release();
            inputSurface = null;
            dofRenderer = null;
        }
        // The reader is closed even when the surface on it could not be built.
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    public void setSize(int width, int height) {
        // An unchanged size returns early, so repeated calls don't force a rebuild.
        if (this.width == width && this.height == height)
            return;
        this.width = width;
        this.height = height;
        sizeChanged = true;
    }
}

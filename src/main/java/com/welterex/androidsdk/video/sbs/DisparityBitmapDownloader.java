package com.welterex.androidsdk.video.sbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES32;
import android.util.Pair;
import android.util.Size;

import com.welterex.androidsdk.R;
import com.welterex.androidsdk.video.glutils.BitmapDownloader;
import com.welterex.rectification.util.GlUtils;

/**
 * Draws into a strip twice the disparity width and reads each half into its own bitmap.
 */
class DisparityBitmapDownloader extends BitmapDownloader {
    DisparityBitmapDownloader(Context applicationContext, Size disparitySize) {
        // Two bitmaps, and a size of width * 2 * height, e.g. 224 * 2 * 128 = 57,344.
        super(applicationContext, disparitySize, 2, R.raw.texture_download_fragment, disparitySize.getWidth() * 2 * disparitySize.getHeight());
    }

    /**
     * Downloads a pair of input bitmaps into the associated references
     * @param textureTarget The target of the input texture
     * @param textureId The id of the input texture
     * @return A pair of bitmaps, where the first bitmap is one half of a side by side image,
     *         and the second bitmap is the other half of the side by side image.
     */
    Pair<Bitmap, Bitmap> downloadPair(int textureTarget, int textureId, int disparityTextureTarget, int disparityTextureId) {

        prerender(textureTarget, textureId);


        renderWithDisparity(disparityTextureTarget, disparityTextureId);

        // First buffer:
        readPixels(0, 0, mDisparityMapWidth, mDisparityMapHeight, mDownloadBitmaps[0]);

        // Second buffer:
        readPixels(mDisparityMapWidth, 0, mDisparityMapWidth, mDisparityMapHeight, mDownloadBitmaps[1]);
        postrender();

        return new Pair<>(mDownloadBitmaps[1], mDownloadBitmaps[0]);
    }

    /**
     * Reads both halves into one bitmap without a disparity texture; outputOfBoth must be twice
     * the disparity width.
     */
    void downloadWide(int textureTarget, int textureId, Bitmap outputOfBoth)
    {
        prerender(textureTarget, textureId);
        renderWithDisparity(-1, -1);
        readPixels(0, 0, mDisparityMapWidth * 2, mDisparityMapHeight, outputOfBoth);
        postrender();
    }

    void renderWithDisparity(int disparityTextureTarget, int disparityTextureId)
    {

        // -1 means no disparity texture; otherwise it is bound on texture unit 4.
        if (disparityTextureId != -1) {
            var disparityTexLoc = GLES32.glGetUniformLocation(mFullScreenRenderer.getProgram(), "disparityTex");
            GLES32.glActiveTexture(GLES32.GL_TEXTURE4);
            GLES32.glBindTexture(disparityTextureTarget, disparityTextureId);
            GLES32.glUniform1i(disparityTexLoc, 4);
            GlUtils.checkGlError();
        }

        int loc = GLES32.glGetUniformLocation(mFullScreenRenderer.getProgram(), "uDisparityTexIsBound");
        // Skipped when the shader has no such uniform.
        if (loc != -1) {
            GLES32.glUniform1i(loc, disparityTextureId != -1 ? 1 : 0);
        }
        mFullScreenRenderer.render();

    }
}

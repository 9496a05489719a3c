/*
 * Reads a GL texture back into one reusable bitmap of the output size by drawing it through the
 * bitmap_download shader, optionally flipped vertically. The steps prerender, uniform set, render,
 * readPixels and postrender must run in that order, on a thread where the GL context is current.
 */
package com.welterex.androidsdk.video.mono;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES32;
import android.util.Size;

import com.welterex.androidsdk.R;
import com.welterex.androidsdk.video.glutils.BitmapDownloader;

class MonoDepthDownloader extends BitmapDownloader {

    MonoDepthDownloader(Context applicationContext, Size outputSize) {
        // One download bitmap is requested, so download always fills and returns the same
        // instance, mDownloadBitmaps[0].
        super(applicationContext, outputSize, 1, R.raw.bitmap_download, outputSize.getWidth() * outputSize.getHeight());
    }

    Bitmap download(int textureTarget, int textureId, boolean warp)
    {
        return downloadInto(textureTarget, textureId, warp, mDownloadBitmaps[0]);
    }

    Bitmap downloadInto(int textureTarget, int textureId, boolean warp, Bitmap toReuse) {
        prerender(textureTarget, textureId);

        // Flips the Y axis of the downloaded image when requested
        var yFlipLoc = GLES32.glGetUniformLocation(mFullScreenRenderer.getProgram(), "flipY");
        // warp becomes 1 or 0 for flipY, and it is set before render so that this draw uses it.
        GLES32.glUniform1f(yFlipLoc, warp ? 1 : 0);

        mFullScreenRenderer.render();

        // Reads a region the size of the output, starting at the origin, so toReuse must hold at
        // least that many pixels.
        readPixels(0, 0, mDisparityMapWidth, mDisparityMapHeight, toReuse);
        postrender();
        return toReuse;
    }
}

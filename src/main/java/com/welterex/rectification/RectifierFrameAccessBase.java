package com.welterex.rectification;

import android.graphics.Bitmap;

import com.welterex.rectification.util.GlUtils;

public abstract class RectifierFrameAccessBase {

    private BitmapFrameCallback mBitmapFrameCallback = null;

    /**
     * Must run on the GL thread after drawing, because it reads the bound framebuffer. The buffer
     * is width*height ints, e.g. about 8.3 MB at 1920x1080.
     */
    protected void checkUpdateBlurFrameTexture(int width, int height, boolean flipX) {
        if (mBitmapFrameCallback == null) {
            return;
        }

        Bitmap bitmap = GlUtils.readBitmap(width, height);

        if (flipX) {
            // Only the right half is kept, then stretched to 2048x2048 without keeping the aspect
            // ratio, e.g. 2560x1440 becomes 1280x1440 and then 2048x2048.
            bitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth() / 2, bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, 2048, 2048, true);
        }

        mBitmapFrameCallback.onBitmapAvailable(bitmap);

        // The request is one-shot. Later frames are not read back until requestBitmap is called
        // again.
        mBitmapFrameCallback = null;
    }

    /**
     * Requests a bitmap of the next rendered frame. The callback is invoked once and then cleared.
     * Quality depends on rectifier's resolution. Might be blurry.
     *
     * @param callback A {@link BitmapFrameCallback} used to receive the bitmap.
     */
    public void requestBitmap(BitmapFrameCallback callback) {
        mBitmapFrameCallback = callback;
    }

    public interface BitmapFrameCallback {
        void onBitmapAvailable(Bitmap bitmap);
    }
}

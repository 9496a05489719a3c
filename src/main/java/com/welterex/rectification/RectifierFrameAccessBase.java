package com.welterex.rectification;

import android.graphics.Bitmap;

import com.welterex.rectification.util.GlUtils;

import java.util.concurrent.atomic.AtomicReference;

public abstract class RectifierFrameAccessBase {

    // Set on any thread and taken on the GL thread.
    private final AtomicReference<BitmapFrameCallback> mBitmapFrameCallback = new AtomicReference<>();

    /**
     * Must run on the GL thread after drawing, because it reads the bound framebuffer. The buffer
     * is width*height ints, e.g. about 8.3 MB at 1920x1080.
     */
    protected void checkUpdateBlurFrameTexture(int width, int height, boolean flipX) {
        // The request is one-shot: it is taken here, so a request made while this frame is
        // delivered waits for the next one.
        final BitmapFrameCallback callback = mBitmapFrameCallback.getAndSet(null);
        if (callback == null) {
            return;
        }

        Bitmap bitmap = GlUtils.readBitmap(width, height);

        if (flipX) {
            // Only the right half is kept, then stretched to 2048x2048 without keeping the aspect
            // ratio, e.g. 2560x1440 becomes 1280x1440 and then 2048x2048.
            bitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth() / 2, bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, 2048, 2048, true);
        }

        callback.onBitmapAvailable(bitmap);
    }

    /**
     * Requests a bitmap of the next rendered frame. The callback is invoked once and then cleared.
     * Quality depends on rectifier's resolution. Might be blurry.
     *
     * @param callback A {@link BitmapFrameCallback} used to receive the bitmap.
     */
    public void requestBitmap(BitmapFrameCallback callback) {
        mBitmapFrameCallback.set(callback);
    }

    public interface BitmapFrameCallback {
        void onBitmapAvailable(Bitmap bitmap);
    }
}

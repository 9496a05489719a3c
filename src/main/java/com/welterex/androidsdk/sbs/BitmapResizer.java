package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

class BitmapResizer {
    private BitmapResizer() {
    }

    /** Scales down, keeping the aspect ratio, so that the longer side is at most maxSide; null stays null. */
    static Bitmap resize(Bitmap bitmap, int maxSide) {
        if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxSide) {
            return bitmap;
        }
        float scale = (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }
}

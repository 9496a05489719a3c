/*
 * Passes a bitmap to native unsharp masking, first rejecting a null bitmap or a non-positive
 * radius or amount with an exception.
 */
package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

import java.util.Objects;

public class Sharpener {
    static {
        System.loadLibrary("androidmediasdk");
    }

    /**
     * Uses radius 0.5 and amount 1.8.
     */
    public void unsharpMask(Bitmap bitmap) {
        unsharpMask(bitmap, 0.5f, 1.8f);
    }
    
    public void unsharpMask(Bitmap bitmap, float radius, float amount) {
        Objects.requireNonNull(bitmap);

        if (radius <= 0.0f) {
            throw new IllegalArgumentException();
        }

        if (amount <= 0.0f) {
            throw new IllegalArgumentException();
        }

        nativeUnsharpMask(bitmap, radius, amount);
    }

    private native void nativeUnsharpMask(Bitmap bitmap, float radius, float amount);
}

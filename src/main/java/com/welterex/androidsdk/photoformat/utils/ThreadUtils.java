package com.welterex.androidsdk.photoformat.utils;

import android.os.Looper;

public class ThreadUtils {
    private ThreadUtils() {
    }

    /** Throws IllegalStateException on the main thread, where decoding would block the UI. */
    public static void assertBackgroundThread() {
        if (Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalStateException("Must not be called on the main thread");
        }
    }
}

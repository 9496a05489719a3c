/*
 * Declares the entry points of the native library mms_app_vstab as static native methods, each
 * taking an int session id as its first argument. Through them Java passes gyro arrays, per-frame
 * metadata, stereo and rectification float arrays, and Surface and Image objects to native code.
 * It gets a Surface back from VStabSetInput and an Image from VStabProcessFrame.
 */
package com.melnozo.vstab;

import android.media.Image;
import android.view.Surface;

public class NativeBridge {

    public static final native void VStabInitialize(int sessionId, String setting, boolean useStabilizer, float fps, boolean isRgbaInput);
    /**
     * Overload with more flags; Java picks between the two VStabInitialize declarations by
     * argument list at compile time.
     */
    public static final native void VStabInitialize(int sessionId, String setting, boolean useStabilizer, boolean useCoreFeature, float fps, int frameRate, boolean useLow, boolean useZoom, boolean useRectification);
    public static final native Surface VStabSetInput(int sessionId, int width, int height, int format, int usage);
    public static final native void VStabSetOutput(int sessionId, Surface surface);
    public static final native void VStabProcessGyro(int sessionId, int length, float[] xData, float[] yData, long timestamp, int lineDelay);
    public static final native void VStabProcessFrameMeta(int sessionId, long timestamp, long frame, long exposure, float zoom);
    public static final native Image VStabProcessFrame(int sessionId, Image imgInput);
    public static final native void VStabProvideStereoParams(int sessionId, float[] k1, float[] k2, float[] d1, float[] d2, String location);
    public static final native void VStabSetRectificationData(int sessionId, float[] f1, float[] f2, float[] f3, float[] f4, float[] f5, float[] f6, int width, int height);
    public static final native void VStabDeinitialize(int sessionId);

    static {
        // Runs once when the class is initialized, so the library is loaded before any native
        // call; if it cannot be found, loadLibrary throws UnsatisfiedLinkError.
        System.loadLibrary("mms_app_vstab");
    }
}

package com.welterex.androidsdk.video;

import android.graphics.Bitmap;

/** Class used for calling native JNI functions. */
public class JniUtils {

  static {
    // Loaded on first use of this class. If the library is missing, class init fails with
    // UnsatisfiedLinkError and every native call is unusable.
    System.loadLibrary("androidmediasdk");
  }

  private JniUtils() {
    // Util class, should not be instantiated.
  }

  public static native void getMSSIM(Bitmap first, Bitmap second, float[] result);

  public static native void addDisparityMaps(Bitmap storage, Bitmap disp2);

  /** Applies sigmoid compression to a disparity map. */
  public static native void applySigmoidCompression(Bitmap disparityMapBitmap);

  /** Computes the reconvergence value from the left and right depth maps. */
  public static native float calculateReconvergence(Bitmap leftDepthMap, Bitmap rightDepthMap);

  /** Calculates stddev from disparity map. */
  public static native float calculateStdDeviation(Bitmap disparityMap);

  /** Decays a disparity map by the given ratio. */
  public static native void decayDisparityMap(Bitmap disparityMap, float disparityTrackingRatio);
}

// Stand-in for OpenCV's Android loader (org.opencv.android, only in OpenCV's Android build, whose
// natives can't load here). It loads the desktop OpenCV natives of org.openpnp:opencv instead.
package org.opencv.android;

public class OpenCVLoader {
    private static boolean loaded;

    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable t) {
                return false;
            }
        }
        return true;
    }
}

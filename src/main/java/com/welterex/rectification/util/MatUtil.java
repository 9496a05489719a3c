package com.welterex.rectification.util;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class MatUtil {

    static {
        // Attempt to load the opencv_java shared library and check it loaded properly
        if (!OpenCVLoader.initDebug()) {
            throw new IllegalStateException("Failed to load OpenCV");
        }
    }

    private MatUtil() {
    }

    /**
     * Helper method to convert a {@link Mat} to a single-dimensional float[].
     * Assumes multi-channel mats are interleaved.
     *
     * @param mat the Mat to convert
     * @return a float[] of all the values in each (interleaved) channel
     */
    public static float[] toFloatArray(Mat mat) {
        float[] data = new float[(int) (mat.total() * mat.channels())];
        mat.convertTo(mat, CvType.CV_32F);
        mat.get(0, 0, data);
        return data;
    }

    /**
     * Converts self[][] to a new Mat of doubles, one row per self[i].
     * Assumes rows are of same length (there are self.length rows, and self[0].length
     * cols)
     *
     * @param self the float[][] to convert
     * @return a new Mat
     */
    public static Mat toMat(float[][] self) {
        int rowCount = self.length;
        if (rowCount <= 0) {
            throw new IllegalArgumentException();
        }

        int colCount = self[0].length;
        if (colCount <= 0) {
            throw new IllegalArgumentException();
        }

        Mat mat = new Mat(rowCount, colCount, CvType.CV_32F);
        for (int i = 0; i < rowCount; i++) {
            mat.put(i, 0, self[i]);
        }

        mat.convertTo(mat, CvType.CV_64F);
        return mat;
    }

}

package com.welterex.rectification.util;

import com.welterex.rectification.model.StereoCalibrationData;

import java.util.Objects;

import org.opencv.android.OpenCVLoader;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;

public class CalibrationExtrapolatorUtil {

    static {
        // Attempt to load the opencv_java shared library and check it loaded properly
        if (!OpenCVLoader.initDebug()) {
            throw new IllegalStateException("Failed to load OpenCV");
        }
    }

    /**
     * Writes R1, R2, P1, P2 and both valid ROIs into stereoData in place and returns the same
     * object. R, T, M1 and M2 are required, and T needs at least three elements. A missing D1 or
     * D2 is replaced by a new 1x5 double Mat of zeros stored on stereoData.
     */
    public static StereoCalibrationData stereoRectify(StereoCalibrationData stereoData, Size imageSize) {
        Objects.requireNonNull(stereoData);
        Objects.requireNonNull(stereoData.getR());
        Objects.requireNonNull(stereoData.getT());
        Objects.requireNonNull(stereoData.getM1());
        Objects.requireNonNull(stereoData.getM2());

        // A missing distortion is no distortion: zeros, not whatever the new buffer held.
        if (stereoData.getD1() == null) {
            stereoData.setD1(Mat.zeros(1, 5, CvType.CV_64F));
        }
        if (stereoData.getD2() == null) {
            stereoData.setD2(Mat.zeros(1, 5, CvType.CV_64F));
        }

        Mat cameraMat1 = stereoData.getM1();
        Mat cameraMat2 = stereoData.getM2();

        Mat distortionMat1 = stereoData.getD1();
        Mat distortionMat2 = stereoData.getD2();

        Mat rotationMat = stereoData.getR();
        //float to double conversion to match OpenCV's implementation
        Mat translationVecMat = new Mat(3, 1, CvType.CV_64F);
        translationVecMat.put(0, 0, (double) stereoData.getT()[0]);
        translationVecMat.put(1, 0, (double) stereoData.getT()[1]);
        translationVecMat.put(2, 0, (double) stereoData.getT()[2]);
        //Outputs filled in by stereoRectify
        Mat R1 = new Mat();
        Mat R2 = new Mat();
        Mat P1 = new Mat();
        Mat P2 = new Mat();
        Mat Q = new Mat();
        Rect validRoi1 = new Rect();
        Rect validRoi2 = new Rect();

        // CALIB_ZERO_DISPARITY gives both rectified views the same principal point. Alpha 0.0
        // scales the result so that only valid pixels remain visible. The output size equals the
        // input size.
        Calib3d.stereoRectify(
                cameraMat1, //cameraMatrix1
                distortionMat1, //distCoeffs1
                cameraMat2, //cameraMatrix2
                distortionMat2, //distCoeffs2
                imageSize, //imageSize
                rotationMat, //R
                translationVecMat, //T
                R1, //R1 Rectification
                R2, //R2 Rectification
                P1,
                P2,
                Q,
                Calib3d.CALIB_ZERO_DISPARITY,
                0.0,
                imageSize, //newImageSize
                validRoi1,
                validRoi2);

        stereoData.setR1(R1);
        stereoData.setR2(R2);
        stereoData.setP1(P1);
        stereoData.setP2(P2);
        stereoData.setValidRoi1(validRoi1);
        stereoData.setValidRoi2(validRoi2);

        return stereoData;
    }
}

package com.welterex.rectification.model;

import com.welterex.rectification.util.MatUtil;
import com.welterex.rectification.util.RectUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the rectification matrices and parameters of the stereo rectification for one of the cameras
 *
 */
public class RectificationData {
    /**
     * Holds x, y, width, height in that order. It is all zeros when the calibration has no valid
     * rect, which isROIValid reports as invalid.
     */
    private float[] ROI; // This provides the ROI of the image
    private float[] cameraMatrix;
    private float[] pMatrix; // 3x4 projection matrix padded with 4 zeros
    /**
     * Inverse of the transpose of the rectification rotation. For an orthonormal rotation this
     * equals the rotation itself.
     */
    private float[] rTransInv;
    private float[] distCoeffs;

    private RectificationData(){}

    /**
     * This provides the output stereo rectification matrices for the given cameras
     *
     * @param stereoCalibrationData StereoCalibrationData from which to extract the relevant data
     * @param firstCam              if it's the first camera or not
     * @return RectificationData from StereoRectification
     */
    public static RectificationData fromStereoCalibrationData(StereoCalibrationData stereoCalibrationData, boolean firstCam) {
        RectificationData rectificationData = new RectificationData();
        if (firstCam) {
            if (stereoCalibrationData.getValidRoi1() != null) {
                rectificationData.ROI = RectUtil.toFloatArray(stereoCalibrationData.getValidRoi1());
            } else {
                rectificationData.ROI = new float[]{0, 0, 0, 0};
            }

            rectificationData.cameraMatrix = MatUtil.toFloatArray(stereoCalibrationData.getM1());
            // P is 3x4, so 12 floats. Four zeros make 16, the size of a 4x4 matrix.
            rectificationData.pMatrix = appendZeros(MatUtil.toFloatArray(stereoCalibrationData.getP1()),4);
            rectificationData.rTransInv = MatUtil.toFloatArray(stereoCalibrationData.getR1().t().inv());
            rectificationData.distCoeffs = MatUtil.toFloatArray(stereoCalibrationData.getD1());

        } else {
            if (stereoCalibrationData.getValidRoi2() != null) {
                rectificationData.ROI = RectUtil.toFloatArray(stereoCalibrationData.getValidRoi2());
            } else {
                rectificationData.ROI = new float[]{0, 0, 0, 0};
            }
            rectificationData.cameraMatrix = MatUtil.toFloatArray(stereoCalibrationData.getM2());
            rectificationData.pMatrix = appendZeros(MatUtil.toFloatArray(stereoCalibrationData.getP2()), 4);
            rectificationData.rTransInv = MatUtil.toFloatArray(stereoCalibrationData.getR2().t().inv());
            rectificationData.distCoeffs = MatUtil.toFloatArray(stereoCalibrationData.getD2());
        }
        return rectificationData;
    }

    /**
     * helper method to add zeros to the end of an array. Will return the original array extended by the amount of zeros
     *
     * @param array to add zeros to
     * @param zerosAmount number of zeros to add
     * @return the array with padding at the end
     */
    private static float[] appendZeros(float[] array, int zerosAmount) {
        List<Float> list = new ArrayList<>();

        for (float a : array) {
            list.add(a);
        }
        for (int a = 0; a < zerosAmount; a++) {
            list.add(0.f);
        }
        float[] array1 = new float[list.size()];
        for (int a = 0; a < array1.length; a++) {
            array1[a] = list.get(a);
        }
        return array1;
    }

    public float[] getROI() {
        return ROI;
    }

    public float[] getCameraMatrix() {
        return cameraMatrix;
    }

    public float[] getpMatrix() {
        return pMatrix;
    }

    public float[] getrTransInv() {
        return rTransInv;
    }

    public float[] getDistCoeffs() {
        return distCoeffs;
    }

    /**
     * This returns whether the ROI data is valid or not. Valid is based off of ROI width and height being > 0
     *
     * @return if ROI data is valid
     */
    public boolean isROIValid() {
        // Only width and height at indices 2 and 3 are checked, and x and y are ignored. The
        // all-zero fallback always fails here.
        return ROI != null && ROI[2] > 0 && ROI[3] > 0;
    }
}

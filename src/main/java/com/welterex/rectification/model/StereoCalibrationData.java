package com.welterex.rectification.model;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * Contains stereo rectification matrices and parameters
 *
 */
public class StereoCalibrationData {

    private String mCalibrationSource;
    private Mat M1;       //The first camera matrix
    private Mat M2;       //The second camera matrix
    private Mat D1;       //The first camera's distortion coefficients
    private Mat D2;       //The second camera's distortion coefficients
    /**
     * R and T are inputs to stereoRectify. R1, R2, P1, P2 and both ROIs are its outputs and stay
     * null until it runs.
     */
    private Mat R;        //The rotation matrix between the two cameras
    private Mat R1;       //The 3x3 1st camera's rectification rotation matrix (computed by OpenCV's Calib3d rectification method)
    private Mat R2;       //The 3x3 2nd camera's rectification rotation matrix (computed by OpenCV's Calib3d rectification method)
    private Mat P1;       //The 3x4 first camera's post rectification camera matrix
    private Mat P2;       //The 3x4 second camera's post rectification camera matrix
    //The P1 and P2 camera matrices project a 3D point in the rectified common coordinate system onto the rectified 2d image frame
    private float[] T;         //The 3x1 translation vector between the two cameras
    private float reprojectionError; //The reprojection error of the calibration
    /**
     * Null until rectified. RectificationData then uses an all-zero ROI.
     */
    private Rect validRoi1; //The First Camera's Valid ROI Rect
    private Rect validRoi2; //The Second Camera's Valid ROI Rect

    /**
     * Every reference field starts null and reprojectionError starts at 0.
     */
    public StereoCalibrationData() {}

    /**
     * Shallow copy: the Mats, the T array and the Rects are shared with other. Converting a shared
     * Mat in place or writing into T affects both objects. Replacing a field through a setter does
     * not.
     */
    public StereoCalibrationData(StereoCalibrationData other) {
        this.mCalibrationSource = other.mCalibrationSource;
        this.M1 = other.M1;
        this.M2 = other.M2;
        this.D1 = other.D1;
        this.D2 = other.D2;
        this.R = other.R;
        this.R1 = other.R1;
        this.R2 = other.R2;
        this.P1 = other.P1;
        this.P2 = other.P2;
        this.T = other.T;
        this.reprojectionError = other.reprojectionError;
        this.validRoi1 = other.validRoi1;
        this.validRoi2 = other.validRoi2;
    }

    public String getCalibrationSource() {
        return mCalibrationSource;
    }

    public void setCalibrationSource(String calibrationSource) {
        mCalibrationSource = calibrationSource;
    }

    public Mat getM1() {
        return M1;
    }

    public void setM1(Mat m1) {
        M1 = m1;
    }

    public Mat getM2() {
        return M2;
    }

    public void setM2(Mat m2) {
        M2 = m2;
    }

    public Mat getD1() {
        return D1;
    }

    public void setD1(Mat D1) {
        this.D1 = D1;
    }

    public Mat getD2() {
        return D2;
    }

    public void setD2(Mat d2) {
        D2 = d2;
    }

    public Mat getR() {
        return R;
    }

    public void setR(Mat r) {
        R = r;
    }

    public Mat getR1() {
        return R1;
    }

    public void setR1(Mat r1) {
        R1 = r1;
    }

    public Mat getR2() {
        return R2;
    }

    public void setR2(Mat r2) {
        R2 = r2;
    }

    public Mat getP1() {
        return P1;
    }

    public void setP1(Mat p1) {
        P1 = p1;
    }

    public Mat getP2() {
        return P2;
    }

    public void setP2(Mat p2) {
        P2 = p2;
    }

    public float[] getT() {
        return T;
    }

    public void setT(float[] t) {
        T = t;
    }

    public float getReprojectionError() {
        return reprojectionError;
    }

    public void setReprojectionError(float reprojectionError) {
        this.reprojectionError = reprojectionError;
    }

    public Rect getValidRoi1() {
        return validRoi1;
    }

    public void setValidRoi1(Rect validRoi1) {
        this.validRoi1 = validRoi1;
    }

    public Rect getValidRoi2() {
        return validRoi2;
    }

    public void setValidRoi2(Rect validRoi2) {
        this.validRoi2 = validRoi2;
    }
}

/*
 * Undistorts and rectifies a tof image and an rgb image with OpenCV, using stereo calibration
 * whose camera matrices are stored normalized to image size. M1, M2, P1 and P2 are first scaled to
 * pixels by denormalizeMat, initUndistortRectifyMap then builds pixel maps, and remap resamples
 * each image with bicubic interpolation. An instance builds its maps once in the constructor for a
 * fixed output size and returns new bitmaps on each call. The static rectify rebuilds the maps on
 * every call and overwrites the given bitmaps in place.
 */
package com.welterex.rectification;

import android.graphics.Bitmap;

import com.welterex.rectification.model.StereoCalibrationData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import timber.log.Timber;

public class BitmapRectifier {
    /**
     * Map pair for camera 1 (tof) in CV_16SC2 form: the first Mat holds integer source coordinates
     * and the second holds interpolation table indices. The constructor fills them once.
     */
    Mat mapxTof = new Mat();
    Mat mapyTof = new Mat();

    Mat mapxRgb = new Mat();
    Mat mapyRgb = new Mat();

    public BitmapRectifier(StereoCalibrationData stereoCalibrationData, Size rectifiedSize) {
        // R must be 3x3 and P 3x4; a mismatch throws IllegalArgumentException before any map is
        // built.
        assertMatShape(stereoCalibrationData.getR1(), 3, 3);
        assertMatShape(stereoCalibrationData.getR2(), 3, 3);
        assertMatShape(stereoCalibrationData.getP1(), 3, 4);
        assertMatShape(stereoCalibrationData.getP2(), 3, 4);

        // The scaled matrices are set on a separate StereoCalibrationData, and the map calls below
        // read them from there.
        StereoCalibrationData denormalizedStereoCalibrationData = new StereoCalibrationData(stereoCalibrationData);
        denormalizedStereoCalibrationData.setM1(denormalizeMat(stereoCalibrationData.getM1(), rectifiedSize));
        denormalizedStereoCalibrationData.setM2(denormalizeMat(stereoCalibrationData.getM2(), rectifiedSize));
        denormalizedStereoCalibrationData.setP1(denormalizeMat(stereoCalibrationData.getP1(), rectifiedSize));
        denormalizedStereoCalibrationData.setP2(denormalizeMat(stereoCalibrationData.getP2(), rectifiedSize));


        // The maps are built at rectifiedSize, so every rectified output has that size whatever
        // the input's size.
        Calib3d.initUndistortRectifyMap(
                denormalizedStereoCalibrationData.getM1(),
                denormalizedStereoCalibrationData.getD1(),
                denormalizedStereoCalibrationData.getR1(),
                denormalizedStereoCalibrationData.getP1(),
                rectifiedSize,
                CvType.CV_16SC2,
                mapxTof,
                mapyTof
        );

        Calib3d.initUndistortRectifyMap(
                denormalizedStereoCalibrationData.getM2(),
                denormalizedStereoCalibrationData.getD2(),
                denormalizedStereoCalibrationData.getR2(),
                denormalizedStereoCalibrationData.getP2(),
                rectifiedSize,
                CvType.CV_16SC2,
                mapxRgb,
                mapyRgb
        );
    }


    /**
     * Scales a normalized intrinsic matrix to pixels on a copy: fx and cx are multiplied by width,
     * and fy and cy by height. For example, fx 0.8 and cx 0.5 at width 640 become 512 and 320. For
     * a 3x4 projection only the same four entries change, so the fourth column keeps its value.
     */
    private static Mat denormalizeMat(Mat normalized, Size size) {
        Mat copy = new Mat();
        normalized.copyTo(copy);
        copy.put(0, 0, copy.get(0, 0)[0] * size.width);
        copy.put(0, 2, copy.get(0, 2)[0] * size.width);
        copy.put(1, 1, copy.get(1, 1)[0] * size.height);
        copy.put(1, 2, copy.get(1, 2)[0] * size.height);
        return copy;
    }

    /**
     * Throws NullPointerException on null and IllegalArgumentException naming both the expected
     * and the actual shape on a mismatch.
     */
    private static void assertMatShape(Mat mat, int rows, int cols) {
        Objects.requireNonNull(mat);
        if (mat.rows() != rows || mat.cols() != cols) {
            throw new IllegalArgumentException("Expected mat to have shape of " + rows + "x" + cols + ", but got " + mat.rows() + "x" + mat.cols());
        }
    }

    /**
     * Rectifies both bitmaps in place, using the tof bitmap's size to scale the calibration and to
     * build both map pairs. The remapped result takes the map size and is written back into each
     * bitmap, so the rgb bitmap must have the same dimensions as the tof one.
     */
    public static void rectify(Bitmap tof, Bitmap rgb, StereoCalibrationData stereoCalibrationData) {
        Objects.requireNonNull(tof);
        Objects.requireNonNull(rgb);
        Objects.requireNonNull(stereoCalibrationData);

        assertMatShape(stereoCalibrationData.getR1(), 3, 3);
        assertMatShape(stereoCalibrationData.getR2(), 3, 3);
        assertMatShape(stereoCalibrationData.getP1(), 3, 4);
        assertMatShape(stereoCalibrationData.getP2(), 3, 4);

        StereoCalibrationData denormalizedStereoCalibrationData = new StereoCalibrationData(stereoCalibrationData);

        Size size = new Size(tof.getWidth(), tof.getHeight());

        denormalizedStereoCalibrationData.setM1(denormalizeMat(denormalizedStereoCalibrationData.getM1(), size));
        denormalizedStereoCalibrationData.setM2(denormalizeMat(denormalizedStereoCalibrationData.getM2(), size));
        denormalizedStereoCalibrationData.setP1(denormalizeMat(denormalizedStereoCalibrationData.getP1(), size));
        denormalizedStereoCalibrationData.setP2(denormalizeMat(denormalizedStereoCalibrationData.getP2(), size));

        long startTime = System.currentTimeMillis();

        rectify(denormalizedStereoCalibrationData, tof, size, false);
        rectify(denormalizedStereoCalibrationData, rgb, size, true);

        Timber.d("Rectification took " + (System.currentTimeMillis() - startTime) + " millis");
    }


    /**
     * Builds the maps for one camera, remaps the bitmap's RGBA pixels in place and frees every
     * native buffer before returning.
     */
    private static void rectify(StereoCalibrationData calibrationData, Bitmap bitmap, Size size, boolean isRgb) {
        Mat mapx = new Mat();
        Mat mapy = new Mat();

        // Camera 1 is the tof and camera 2 the rgb one, as in the constructor.
        if (isRgb) {
            Calib3d.initUndistortRectifyMap(calibrationData.getM2(), calibrationData.getD2(), calibrationData.getR2(), calibrationData.getP2(), size, CvType.CV_16SC2, mapx, mapy);
        } else {
            Calib3d.initUndistortRectifyMap(calibrationData.getM1(), calibrationData.getD1(), calibrationData.getR1(), calibrationData.getP1(), size, CvType.CV_16SC2, mapx, mapy);
        }

        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        // With a constant border, pixels that map outside the source are filled with (0, 255, 0).
        Imgproc.remap(mat, mat, mapx, mapy, Imgproc.INTER_CUBIC, Core.BORDER_CONSTANT, new Scalar(0, 255, 0));
        Utils.matToBitmap(mat, bitmap);
        // The native buffers go now, not at finalization.
        mat.release();
        mapx.release();
        mapy.release();
    }

    /**
     * Returns new bitmaps at the constructor's rectifiedSize in the order tof1, then tof2 if it is
     * non-null, then rgb, so the list has two or three entries. Both tof frames use the tof maps,
     * and the input bitmaps are left as they are.
     */
    public List<Bitmap> rectify(Bitmap tof1, Bitmap rgb, Bitmap tof2) {
        List<Bitmap> images = new ArrayList<>();

        Mat mat = new Mat();
        Mat rectified = new Mat();
        Utils.bitmapToMat(tof1, mat);

        Imgproc.remap(mat, rectified, mapxTof, mapyTof, Imgproc.INTER_CUBIC, Core.BORDER_CONSTANT, new Scalar(0, 255, 0));

        // RGB_565 stores no alpha channel, so only the color of each remapped pixel is kept.
        Bitmap tof1Bitmap = Bitmap.createBitmap(rectified.width(), rectified.height(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(rectified, tof1Bitmap);

        images.add(tof1Bitmap);
        // Each frame's native buffers go at once, not at finalization.
        mat.release();
        rectified.release();

        if (tof2 != null) {
            mat = new Mat();
            rectified = new Mat();
            Utils.bitmapToMat(tof2, mat);

            Imgproc.remap(mat, rectified, mapxTof, mapyTof, Imgproc.INTER_CUBIC, Core.BORDER_CONSTANT, new Scalar(0, 255, 0));

            Bitmap tof2Bitmap = Bitmap.createBitmap(rectified.width(), rectified.height(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(rectified, tof2Bitmap);

            images.add(tof2Bitmap);
            mat.release();
            rectified.release();
        }

        mat = new Mat();
        rectified = new Mat();
        Utils.bitmapToMat(rgb, mat);

        Imgproc.remap(mat, rectified, mapxRgb, mapyRgb, Imgproc.INTER_CUBIC, Core.BORDER_CONSTANT, new Scalar(0, 255, 0));

        Bitmap rgbBitmap = Bitmap.createBitmap(rectified.width(), rectified.height(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(rectified, rgbBitmap);

        images.add(rgbBitmap);
        mat.release();
        rectified.release();

        return images;
    }


}

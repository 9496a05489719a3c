/*
 * Tests BitmapRectifier on calibration from StereoCalibrationDataLoader, using synthetic bitmaps
 * split into two flat colours so that warped output can be checked by colour rather than exact
 * pixels. Further tests cover stereoRectify with a null D2 and the constructor's refusal of
 * calibration whose P1 is replaced by R1.
 */
package com.welterex.rectification

import android.graphics.Bitmap
import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import com.welterex.rectification.util.StereoCalibrationDataLoader
import com.welterex.rectification.model.StereoCalibrationData
import com.welterex.rectification.util.CalibrationExtrapolatorUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.opencv.core.CvType
import org.opencv.core.Mat
import kotlin.math.abs
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Size
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitmapRectifierTest {

    /**
     * Columns with x < width / 2 get the left colour: for width 328, columns 0 to 163 are left and
     * 164 to 327 are right.
     */
    private fun halves(width: Int, height: Int, left: Int, right: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (x in 0 until width) for (y in 0 until height) {
            bitmap.setPixel(x, y, if (x < width / 2) left else right)
        }
        return bitmap
    }

    @Test
    fun rectifiesToFAndRgbBitmapsToTheRectifiedSize() {
        val data = StereoCalibrationDataLoader(RuntimeEnvironment.getApplication())
            .setFrontM1BackTrue().loadCalibrationData(false, 2304.0, 1728.0)
        val rectifier = BitmapRectifier(data, Size(320.0, 240.0))

        // The ToF input is 328x248, larger than the 320x240 target, yet every output must come out
        // at the rectified size.
        val tof = halves(328, 248, Color.WHITE, Color.BLACK)
        val rgb = halves(320, 240, Color.RED, Color.BLUE)
        val out = rectifier.rectify(tof, rgb, tof)

        assertEquals(3, out.size)
        for (bitmap in out) {
            assertEquals(320, bitmap.width)
            assertEquals(240, bitmap.height)
        }
        // the content is warped, not blanked: each half keeps its colour somewhere in the image
        val rgbOut = out[2]
        // Samples every 8th column of the middle row, 40 pixels, keeping each distinct colour
        // once.
        val colours = (0 until 320 step 8).map { rgbOut.getPixel(it, 120) }.toSet()
        assertEquals(true, colours.any { Color.red(it) > 200 && Color.blue(it) < 50 })
        assertEquals(true, colours.any { Color.blue(it) > 200 && Color.red(it) < 50 })
        // the ToF view shows its input (white or black), not the green border colour
        assertEquals(true, out[0].getPixel(160, 120) in setOf(Color.WHITE, Color.BLACK))
    }

    @Test
    fun rectifyingInPlaceGivesEachCameraItsOwnCalibration() {
        val data = StereoCalibrationDataLoader(RuntimeEnvironment.getApplication())
            .setFrontM1BackTrue().loadCalibrationData(false, 2304.0, 1728.0)
        val tof = halves(320, 240, Color.WHITE, Color.BLACK)
        val rgb = halves(320, 240, Color.RED, Color.BLUE)
        // The instance result with no third input is the reference: index 0 for the ToF bitmap and
        // 1 for the RGB one.
        val expected = BitmapRectifier(data, Size(320.0, 240.0)).rectify(tof, rgb, null)
        // The static call rewrites tof and rgb themselves, which the loop below then reads as its
        // output.
        BitmapRectifier.rectify(tof, rgb, data)
        // the same maps as the rectifier's, which keeps RGB_565
        for ((out, want) in listOf(tof to expected[0], rgb to expected[1])) {
            // A 4-pixel grid, 80 by 60 points per bitmap, each allowed up to 8 of difference in
            // every channel.
            for (x in 0 until 320 step 4) for (y in 0 until 240 step 4) {
                val a = out.getPixel(x, y)
                val b = want.getPixel(x, y)
                assertTrue("($x, $y)", maxOf(abs(Color.red(a) - Color.red(b)), abs(Color.green(a) - Color.green(b)), abs(Color.blue(a) - Color.blue(b))) <= 8)
            }
        }
    }

    @Test
    fun aMissingDistortionRectifiesAsNone() {
        val data = StereoCalibrationDataLoader(RuntimeEnvironment.getApplication()).loadCalibrationData(false, 320.0, 240.0)
        fun rectified(d2: Mat?) = CalibrationExtrapolatorUtil.stereoRectify(StereoCalibrationData(data).apply { setD2(d2) }, Size(320.0, 240.0))
        // A 1x5 CV_64F of zeros is the reference for no distortion.
        val none = rectified(Mat.zeros(1, 5, CvType.CV_64F))
        // Repeated 20 times, so the null case must give the same P2 and R2 on every call, not just
        // the first.
        repeat(20) {
            val missing = rectified(null)
            assertEquals(none.p2[0, 0][0], missing.p2[0, 0][0], 1e-9)
            assertEquals(none.r2[0, 1][0], missing.r2[0, 1][0], 1e-9)
        }
    }

    @Test(expected = IllegalArgumentException::class)
    fun rejectsCalibrationWithoutRectification() {
        val data = StereoCalibrationDataLoader(RuntimeEnvironment.getApplication())
            .loadCalibrationData(false, 320.0, 240.0)
        // Replacing P1 with R1 must make the constructor throw IllegalArgumentException.
        data.p1 = data.r1
        BitmapRectifier(data, Size(320.0, 240.0))
    }
}

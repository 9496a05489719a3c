package com.welterex.rectification

import android.graphics.Bitmap
import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import com.welterex.rectification.util.StereoCalibrationDataLoader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Size
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitmapRectifierTest {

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
        val colours = (0 until 320 step 8).map { rgbOut.getPixel(it, 120) }.toSet()
        assertEquals(true, colours.any { Color.red(it) > 200 && Color.blue(it) < 50 })
        assertEquals(true, colours.any { Color.blue(it) > 200 && Color.red(it) < 50 })
        // the ToF view shows its input (white or black), not the green border colour
        assertEquals(true, out[0].getPixel(160, 120) in setOf(Color.WHITE, Color.BLACK))
    }

    @Test(expected = IllegalArgumentException::class)
    fun rejectsCalibrationWithoutRectification() {
        val data = StereoCalibrationDataLoader(RuntimeEnvironment.getApplication())
            .loadCalibrationData(false, 320.0, 240.0)
        data.p1 = data.r1
        BitmapRectifier(data, Size(320.0, 240.0))
    }
}

/*
 * Tests StereoCalibrationDataLoader for the rear camera, read from a bundled asset or from
 * .calibration.json in external storage, and for the front camera, whose rotation comes as a
 * Rodrigues vector. Matrices are normalised by an image size in pixels, so the expected values are
 * ratios. ShadowBuild sets the device model first, because the model decides whether the rear path
 * applies and whether loadCalibrationJSON throws; tests that expect the asset delete the file,
 * since its presence wins.
 */
package com.welterex.rectification

import android.os.Environment
import org.robolectric.RuntimeEnvironment
import com.welterex.rectification.model.RectificationData
import com.welterex.rectification.util.StereoCalibrationDataLoader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StereoCalibrationDataLoaderTest {
    private val loader = StereoCalibrationDataLoader(RuntimeEnvironment.getApplication())
    /**
     * The external file that overrides the rear asset; each test either deletes it or writes and
     * later deletes it.
     */
    private val calibrationFile = File(Environment.getExternalStorageDirectory(), ".calibration.json")

    @Test
    fun rearCalibrationFromTheAssetIsRectifiedAndNormalised() {
        ShadowBuild.setModel("LPD-10W")
        calibrationFile.delete()
        val data = loader.loadCalibrationData(true, 1920.0, 1440.0)

        // the asset's own 4640x3488 normalises the matrices, not the arguments
        assertEquals(3800.0 / 4640, data.m1[0, 0][0], 1e-9)
        // 1744 / 3488 is exactly 0.5, a principal point at mid-height.
        assertEquals(1744.0 / 3488, data.m1[1, 2][0], 1e-9)
        assertEquals(3, data.p1.rows())
        // P1 has 3 rows and P2 4 columns, the shapes of 3x4 projections.
        assertEquals(4, data.p2.cols())
        assertTrue(data.validRoi1.width > 0 && data.validRoi2.height > 0)
        // the rectified views share their principal point (CALIB_ZERO_DISPARITY)
        assertEquals(data.p1[0, 2][0], data.p2[0, 2][0], 1e-9)

        val main = RectificationData.fromStereoCalibrationData(data, false)
        assertEquals(16, main.getpMatrix().size)
        // The matrix flattens to 16 floats whose last four are zero.
        assertArrayEquals(FloatArray(4), main.getpMatrix().copyOfRange(12, 16), 0f)
        // Expects 3812 / 4640, not the 3800 / 4640 read from M1 above.
        assertEquals((3812.0 / 4640).toFloat(), main.cameraMatrix[0], 1e-6f)
        assertEquals(5, main.distCoeffs.size)
        assertTrue(main.isROIValid)
    }

    @Test
    fun rearCalibrationFileInExternalStorageWinsOverTheAsset() {
        ShadowBuild.setModel("LPD-10W")
        calibrationFile.writeText(
            """{"width": 2000, "height": 1500,
              "M1": [[2400, 0, 1000], [0, 2400, 750], [0, 0, 1]], "M2": [[2400, 0, 1000], [0, 2400, 750], [0, 0, 1]],
              "D1": [[0, 0, 0, 0, 0]], "D2": [[0, 0, 0, 0, 0]],
              "R": [[1, 0, 0], [0, 1, 0], [0, 0, 1]], "T": [-20, 0, 0]}"""
        )
        try {
            // loadCalibrationJSON returns the file's text while the file exists.
            assertTrue(loader.loadCalibrationJSON()!!.contains("2400"))
            val data = loader.loadCalibrationData(true, 1920.0, 1440.0)
            // 2400 / 2000 = 1.2, normalised by the file's width, not the 1920 argument.
            assertEquals(2400.0 / 2000, data.m2[0, 0][0], 1e-9)
            // no rotation, no distortion: the rectified projection keeps the focal length
            assertEquals(2400.0 / 2000, data.p2[0, 0][0], 1e-6)
            // the baseline is in column 3 of P2, normalised with its row: Tx * f / width
            assertEquals(-20.0 * 2400 / 2000, data.p2[0, 3][0], 1e-6)
        } finally {
            // Deleted in finally so a failed assertion cannot leave the file for other tests.
            calibrationFile.delete()
        }
    }

    @Test
    fun calibrationJsonIsNullWithoutAFileAndUnknownModelsThrow() {
        ShadowBuild.setModel("LPD-10W")
        calibrationFile.delete()
        assertNull(loader.loadCalibrationJSON())
        ShadowBuild.setModel("LPD-11W")
        // Both known models give null without the file; only the unknown Pixel throws.
        assertNull(loader.loadCalibrationJSON())
        ShadowBuild.setModel("Pixel")
        try {
            loader.loadCalibrationJSON()
            // Not caught by the IllegalStateException handler, so a call that returns normally
            // fails the test.
            throw AssertionError("an unknown model must throw")
        } catch (expected: IllegalStateException) {
        }
    }

    @Test
    fun frontCalibrationExpandsTheRodriguesVectorAndCanKeepTheOriginalM1() {
        val data = loader.loadCalibrationData(false, 1920.0, 1440.0)
        assertEquals(3, data.r.rows())
        assertEquals(3, data.r.cols())
        // a small rotation: the diagonal stays near 1 and R[0][1] = -R2
        assertEquals(1.0, data.r[0, 0][0], 1e-4)
        assertEquals(-0.0012, data.r[0, 1][0], 1e-5)
        // T comes back as a float array of three values.
        assertArrayEquals(floatArrayOf(-30.2f, 0.41f, 0.18f), data.t, 1e-6f)
        // the optimal new camera matrix puts the IR centre near the middle of the output
        assertEquals(0.5, data.m1[0, 2][0], 0.05)

        val kept = StereoCalibrationDataLoader(RuntimeEnvironment.getApplication())
            .setFrontM1BackTrue().loadCalibrationData(false, 1920.0, 1440.0)
        // 231 / 1920 ≈ 0.120: the kept front M1 is normalised by the 1920 argument, not replaced
        // by an optimal matrix.
        assertEquals(231.0 / 1920, kept.m1[0, 0][0], 1e-9)
    }
}

/*
 * Tests device rules: range checks on rear calibration values, whether a model has a rear camera,
 * and HDR and MFNR support parsed from the firmware string. ShadowBuild sets the model, and
 * firmware() writes Build.DISPLAY by reflection before each support check reads it.
 */
package com.welterex.utils

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
    /**
     * Row-major 3x3: fx 3800 and cx 2320 in the first row, fy 3800 and cy 1744 in the second, then
     * 0, 0, 1.
     */
    private val goodM = doubleArrayOf(3800.0, 0.0, 2320.0, 0.0, 3800.0, 1744.0, 0.0, 0.0, 1.0)
    private val goodR = doubleArrayOf(0.99, -0.002, 0.005, 0.002, 1.0, 0.001, 0.0, 0.0, 1.0)

    @Test
    fun rearCalibrationTagsAreValidatedByRange() {
        assertTrue(validateRearParams(goodM, goodM, goodR))
        // fx 1999 is rejected, so the lower bound lies above 1999.
        assertFalse(validateRearParams(goodM.copyOf().also { it[0] = 1999.0 }, goodM, goodR))
        // The second matrix is checked too: cy 3000.5 is rejected.
        assertFalse(validateRearParams(goodM, goodM.copyOf().also { it[5] = 3000.5 }, goodR))
        assertFalse(validateRearParams(goodM, goodM.copyOf().also { it[3] = 0.1 }, goodR))
        // A zero in the bottom-right entry is rejected.
        assertFalse(validateRearParams(goodM, goodM.copyOf().also { it[8] = 0.0 }, goodR))
        assertFalse(validateRearParams(goodM, goodM, goodR.copyOf().also { it[2] = -2.5 }))
        // only the first row of R is bounded
        assertTrue(validateRearParams(goodM, goodM, goodR.copyOf().also { it[4] = 9.0 }))
    }

    @Test
    fun rearCameraDependsOnTheModel() {
        ShadowBuild.setModel("LPD-10W")
        assertTrue(hasRearCamera())
        ShadowBuild.setModel("LPD-11W")
        assertFalse(hasRearCamera())
        ShadowBuild.setModel("other")
        try {
            hasRearCamera()
            throw AssertionError("an unknown model must throw")
        } catch (expected: IllegalStateException) {
        }
    }

    /**
     * Build.DISPLAY is a static field; the final assertion checks that the write took effect.
     */
    private fun firmware(display: String) = ReflectionHelpers.setStaticField(Build::class.java, "DISPLAY", display)

    @Test
    fun hdrAndNoiseReductionFollowTheFirmwareVersionAndArea() {
        // 1.2.8 passes rear HDR and 1.2.7 fails, so 1.2.8 is the lowest passing version here.
        firmware("LPD_1.2.8_ROW")
        assertTrue(SupportCheckUtil.isHDRSupportForRearCameraAvailable())
        firmware("LPD_1.2.7_ROW")
        assertFalse(SupportCheckUtil.isHDRSupportForRearCameraAvailable())
        // a listed internal build passes below the threshold, and only in the ROW area
        firmware("LPD_1.2.23_INT")
        assertTrue(SupportCheckUtil.isMFNRSupportForRearCameraAvailable())
        // The same 1.1.5 passes with EU and fails with CN, so the area suffix decides.
        firmware("LPD_1.1.5_EU")
        assertTrue(SupportCheckUtil.isMFNRSupportForRearCameraAvailable())
        firmware("LPD_1.1.5_CN")
        assertFalse(SupportCheckUtil.isMFNRSupportForRearCameraAvailable())
        // version numbers compare as numbers, not text
        firmware("LPD_1.1.13_CN")
        // Passing true selects the rule for devices with a rear camera.
        assertTrue(SupportCheckUtil.isHDRSupportForFrontCameraAvailable(true))
        // devices without a rear camera read x.y and the GMS token
        firmware("LPD_GMS_1.1")
        assertTrue(SupportCheckUtil.isHDRSupportForFrontCameraAvailable(false))
        firmware("LPD_AOSP_1.0")
        // AOSP 1.0 fails front MFNR where GMS 1.1 passes front HDR.
        assertFalse(SupportCheckUtil.isMFNRSupportForFrontCameraAvailable(false))
        firmware("no version")
        // A firmware string with no version gives false rather than throwing.
        assertFalse(SupportCheckUtil.isHDRSupportForRearCameraAvailable())
        assertEquals("no version", Build.DISPLAY)
    }
}

/*
 * Holds one camera calibration as plain arrays and gives it value semantics. Two instances are
 * equal when the sizes and every array entry match, and hashCode mixes the same fields so equal
 * instances hash alike.
 */
package com.selvaria.multicamerabasics.util

/** Contains intrinsic and extrinsic calibration data from the camera hardware. */
class SerializedCalibrationData (
    val width: Int,
    val height: Int,
    // intrinsic matrices
    val M1: Array<FloatArray>,
    val M2: Array<FloatArray>,
    // intrinsic distortion coefficients
    val D1: Array<FloatArray>,
    val D2: Array<FloatArray>,
    // extrinsic rotation/translation matrices
    val R: Array<FloatArray>,
    val T: FloatArray
) {
    override fun equals(other: Any?): Boolean {

        if (this === other) return true

        // Exact class check, so a subclass instance never equals this one.
        if (javaClass != other?.javaClass) return false

        other as SerializedCalibrationData

        if (width != other.width) return false
        if (height != other.height) return false
        // Arrays compare by reference with ==, so nested content comparison is needed here.
        if (!M1.contentDeepEquals(other.M1)) return false
        if (!M2.contentDeepEquals(other.M2)) return false
        if (!D1.contentDeepEquals(other.D1)) return false
        if (!D2.contentDeepEquals(other.D2)) return false
        if (!R.contentDeepEquals(other.R)) return false
        if (!T.contentEquals(other.T)) return false

        return true
    }

    override fun hashCode(): Int{
        // Folds in each field with factor 31; width 2 and height 3 give 65 before the array terms.
        var result = width
        result = 31 * result + height
        result = 31 * result + M1.contentDeepHashCode()
        result = 31 * result + M2.contentDeepHashCode()
        result = 31 * result + D1.contentDeepHashCode()
        result = 31 * result + D2.contentDeepHashCode()
        result = 31 * result + R.contentDeepHashCode()
        result = 31 * result + T.contentHashCode()
        return result
    }
}

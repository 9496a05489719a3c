/*
 * Holds a rear stereo calibration parsed from JSON: image width and height, camera matrices,
 * distortion coefficients and rotation as nested float arrays, and a translation vector. Plain
 * arrays compare by identity, so equals and hashCode work on array contents and two parses of the
 * same JSON are equal.
 */
package com.welterex.rectification.model

@SuppressWarnings("custom:WrongNamingConvention")
class RearSerializedCalibrationData(
  val width: Int,
  val height: Int,
  val M1: Array<FloatArray>,
  val M2: Array<FloatArray>,
  val D1: Array<FloatArray>,
  val D2: Array<FloatArray>,
  val R: Array<FloatArray>,
  val T: FloatArray,
) {

  /**
   * contentDeepEquals compares row by row, so separate array objects holding the same numbers
   * still match.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as RearSerializedCalibrationData

    if (width != other.width) return false
    if (height != other.height) return false
    if (!M1.contentDeepEquals(other.M1)) return false
    if (!M2.contentDeepEquals(other.M2)) return false
    if (!D1.contentDeepEquals(other.D1)) return false
    if (!D2.contentDeepEquals(other.D2)) return false
    if (!R.contentDeepEquals(other.R)) return false
    if (!T.contentEquals(other.T)) return false

    return true
  }

  /**
   * Hashes the same fields as equals, in the same order and by content, so equal objects get equal
   * hashes.
   */
  override fun hashCode(): Int {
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

/*
 * Thin top-level wrappers that forward HDR and MFNR support checks to SupportCheckUtil, passing
 * hasRearCamera through unchanged for the front-camera checks.
 */
package com.selvaria.multicamerabasics.util

import com.welterex.utils.SupportCheckUtil

fun checkIfHdrSupportedForFrontCamera(hasRearCamera: Boolean) = SupportCheckUtil.isHDRSupportForFrontCameraAvailable(hasRearCamera)
fun checkIfHdrSupportedForRearCamera() = SupportCheckUtil.isHDRSupportForRearCameraAvailable()
fun checkIfMFNRSupportedForFrontCamera(hasRearCamera: Boolean) = SupportCheckUtil.isMFNRSupportForFrontCameraAvailable(hasRearCamera)
fun checkIfMFNRSupportedForRearCamera() = SupportCheckUtil.isMFNRSupportForRearCameraAvailable()

/*
 * Finds stereo calibration JSON and turns it into a StereoCalibrationData whose matrices are
 * divided by the image size. loadCalibrationData picks front or rear. It reads JSON through
 * loadCalibrationJSON or a file path, falling back to a bundled asset. Gson parses it into the
 * front or rear serialized model, which is copied into OpenCV Mats and passed to
 * CalibrationExtrapolatorUtil.stereoRectify. The m1, m2, p1 and p2 of the result then go through
 * normalizeMat. setFrontM1BackTrue must be called before loadCalibrationData to take effect.
 */
package com.welterex.rectification.util

import android.content.Context
import android.os.Environment
import android.util.Log

import com.google.gson.Gson
import com.welterex.rectification.model.FrontSerializedCalibrationData
import com.welterex.rectification.model.RearSerializedCalibrationData
import com.welterex.rectification.model.StereoCalibrationData
import com.welterex.utils.OFILM_FRONT_CALIB_FILENAME
import com.welterex.utils.OFILM_REAR_CALIB_FILENAME
import com.welterex.utils.hasRearCamera

import java.io.File
import java.io.IOException

import org.opencv.calib3d.Calib3d
import org.opencv.core.Mat
import org.opencv.core.Size

import timber.log.Timber

class StereoCalibrationDataLoader(val context: Context) {
  private val gson = Gson()
  private val LEIALOFT_LEIACAM_DEEPLINK_URI = "example-store://app/00000000-0000-0000-0000-000000000000"
  private val piCalibrationFileA = ".calibration.json"
  private val piCalibrationFileB = "calibration.json"
  /**
   * Only read on the front path and never reset, so once set it holds for every later front load
   * on this instance.
   */
  private var frontM1BackTrue = false

  /**
   * Returns the first file that exists and reads without an IOException, or null if none does. On
   * a device with a rear camera it tries, in order, the hidden and the plain calibration file in
   * external storage, then the rear constant file. Otherwise it tries only the front file.
   */
  fun loadCalibrationJSON(): String? {
    var calibrationJson: String?

    if (hasRearCamera()) {
      val externalStorageDir = Environment.getExternalStorageDirectory()
      val externalStoragePath = externalStorageDir.absolutePath
      val potentialCalibPath = externalStoragePath + "/" + piCalibrationFileA
      var data = getJsonDataFromFile(potentialCalibPath)
      if (data == null) {
        val alternateCalibPath = externalStoragePath + "/" + piCalibrationFileB
        data = getJsonDataFromFile(alternateCalibPath)
      }
      if (data == null) {
        // Fall back to the rear stereo calibration file
        data = getJsonDataFromFile(OFILM_REAR_CALIB_FILENAME)
      }
      calibrationJson = data

    } else {
      calibrationJson = getJsonDataFromFile(OFILM_FRONT_CALIB_FILENAME)
    }

    return calibrationJson
  }

  fun loadCalibrationData(
    isRear: Boolean,
    outputWidth: Double,
    outputHeight: Double
  ): StereoCalibrationData {
    var json: String?
    if (!isRear) {
      json = getJsonDataFromFile(OFILM_FRONT_CALIB_FILENAME)
      if (json == null) {
        // If the asset cannot be opened, json stays null. The error is logged whether or not the
        // asset loads.
        json = getJsonDataFromAsset(context, "2FF001000000A0B_front")
        Log.e(
          "StereoCalibrationDataLoader.kt",
          "Cannot find front stereo calibration data, use default values"
        )
      }
    } else {
      json = loadCalibrationJSON()
      if (json == null) {
        json = getJsonDataFromAsset(context, "2FF001000000A0B_rear")
        Log.e(
          "StereoCalibrationDataLoader.kt",
          "Cannot find rear stereo calibration data, use default values"
        )
      }
    }

    val calibrationData = StereoCalibrationData()
    // The front path keeps the caller's size. The rear path replaces it with the JSON width and
    // height, so for rear data outputWidth and outputHeight have no effect.
    var outSize = Size(outputWidth, outputHeight)

    val stereoCalibrationData = if (!isRear) {
      val frontInputCalibrationData =
        gson.fromJson(json, FrontSerializedCalibrationData::class.java)

      // In the front JSON each field is an array and only element 0 is used. The RGB camera fills
      // d2 and m2, and the IR camera fills d1 and m1.
      calibrationData.d2 = MatUtil.toMat(
        arrayOf(
          floatArrayOf(
            // k1, k2, p1, p2, k3
            frontInputCalibrationData.RGB_k1[0],
            frontInputCalibrationData.RGB_k2[0],
            frontInputCalibrationData.RGB_p1[0],
            frontInputCalibrationData.RGB_p2[0],
            frontInputCalibrationData.RGB_k3[0]
          )
        )
      )
      calibrationData.d1 = MatUtil.toMat(
        arrayOf(
          floatArrayOf(
            // k1, k2, p1, p2, k3
            frontInputCalibrationData.IR_k1[0],
            frontInputCalibrationData.IR_k2[0],
            frontInputCalibrationData.IR_p1[0],
            frontInputCalibrationData.IR_p2[0],
            frontInputCalibrationData.IR_k3[0]
          )
        )
      )
      calibrationData.m2 = MatUtil.toMat(
        arrayOf(
          floatArrayOf(
            // fx, 0, ox
            frontInputCalibrationData.RGB_fx[0],
            0f,
            frontInputCalibrationData.RGB_cx[0]
          ),
          floatArrayOf(
            // 0, fy, oy
            0f,
            frontInputCalibrationData.RGB_fy[0],
            frontInputCalibrationData.RGB_cy[0]
          ),
          floatArrayOf(
            // 0, 0, 1
            0f,
            0f,
            1f
          )
        )
      )
      calibrationData.m1 = MatUtil.toMat(
        arrayOf(
          floatArrayOf(
            // fx, 0, ox
            frontInputCalibrationData.IR_fx[0],
            0f,
            frontInputCalibrationData.IR_cx[0]
          ),
          floatArrayOf(
            // 0, fy, oy
            0f,
            frontInputCalibrationData.IR_fy[0],
            frontInputCalibrationData.IR_cy[0]
          ),
          floatArrayOf(
            // 0, 0, 1
            0f,
            0f,
            1f
          )
        )
      )

      val r = MatUtil.toMat(
        arrayOf(
          floatArrayOf(
            // Rodrigues vector
            frontInputCalibrationData.R0[0],
            frontInputCalibrationData.R1[0],
            frontInputCalibrationData.R2[0]
          )
        )
      )

      // Rodrigues expands the three-element rotation vector into a 3x3 rotation matrix, which
      // stereoRectify receives as r.
      calibrationData.r = Mat()
      Calib3d.Rodrigues(r, calibrationData.r)
      calibrationData.t = floatArrayOf(
        frontInputCalibrationData.T0[0],
        frontInputCalibrationData.T1[0],
        frontInputCalibrationData.T2[0]
      )

      // Kept so that setFrontM1BackTrue can bring back the intrinsics read from the JSON after m1
      // is replaced below.
      val originalM1 = calibrationData.m1

      // Alpha 0 asks OpenCV for a matrix showing only valid pixels, rescaled to outSize. The fixed
      // sizes are passed as each camera's imageSize.
      calibrationData.m1 = Calib3d.getOptimalNewCameraMatrix(
        calibrationData.m1,
        calibrationData.d1,
        Size(
          328.0,
          248.0
        ),
        0.0,
        outSize
      )
      calibrationData.m2 = Calib3d.getOptimalNewCameraMatrix(
        calibrationData.m2,
        calibrationData.d2,
        Size(
          3228.0,
          2446.0
        ),
        0.0,
        outSize
      )

      val extrapolatedCalibrationData = CalibrationExtrapolatorUtil.stereoRectify(
        calibrationData,
        outSize
      )

      // Restore m1 to the matrix from before getOptimalNewCameraMatrix
      if (frontM1BackTrue) {
        // The restored matrix is still normalized below, so it is divided by outSize even though
        // it was never fitted to it.
        extrapolatedCalibrationData.m1 = originalM1
      }
      extrapolatedCalibrationData
    } else {
      val rearInputCalibrationData = gson.fromJson(
        json,
        RearSerializedCalibrationData::class.java
      )

      calibrationData.d1 = MatUtil.toMat(rearInputCalibrationData.D1)
      calibrationData.d2 = MatUtil.toMat(rearInputCalibrationData.D2)

      calibrationData.m1 = MatUtil.toMat(rearInputCalibrationData.M1)
      calibrationData.m2 = MatUtil.toMat(rearInputCalibrationData.M2)

      calibrationData.r = MatUtil.toMat(rearInputCalibrationData.R)
      calibrationData.t = rearInputCalibrationData.T

      // For example, width 4000 and height 3000 in the JSON make normalizeMat divide row 0 by 4000
      // and row 1 by 3000.
      outSize = Size(
        rearInputCalibrationData.width.toDouble(),
        rearInputCalibrationData.height.toDouble()
      )

      CalibrationExtrapolatorUtil.stereoRectify(
        calibrationData,
        outSize
      )
    }

    // Both branches reach this point, so every returned m1, m2, p1 and p2 is in image-fraction
    // units and not in pixels.
    stereoCalibrationData.m1 = normalizeMat(stereoCalibrationData.m1, outSize)
    stereoCalibrationData.m2 = normalizeMat(stereoCalibrationData.m2, outSize)
    stereoCalibrationData.p1 = normalizeMat(stereoCalibrationData.p1, outSize)
    stereoCalibrationData.p2 = normalizeMat(stereoCalibrationData.p2, outSize)

    return stereoCalibrationData
  }

  // Makes the front calibration keep its original m1 instead of the optimal new camera matrix
  fun setFrontM1BackTrue(): StereoCalibrationDataLoader {
    frontM1BackTrue = true
    return this
  }

  /**
   * Works on a copy, so the input Mat is unchanged. Row 0 is divided by width and row 1 by height,
   * and row 2 stays as it is. For example, fx 1600 at width 3200 becomes 0.5. Every column is
   * divided, so a projection's fourth column (baseline times focal length) is normalised with its row.
   */
  private fun normalizeMat(inMat: Mat, size: Size): Mat {
    val normalizedMat = Mat()
    inMat.copyTo(normalizedMat)

    // Needs at least two rows, since rows 0 and 1 are read for every column. A 3x4 projection
    // therefore has 8 values divided.
    for (col in 0 until normalizedMat.cols()) {

      val row0Value: Double = normalizedMat[0, col][0]
      normalizedMat.put(
        0,
        col,
        row0Value / size.width
      )

      val row1Value: Double = normalizedMat[1, col][0]
      normalizedMat.put(
        1,
        col,
        row1Value / size.height
      )
    }

    return normalizedMat
  }

  /**
   * Returns null for a missing path or an IOException. use closes the reader even when readText
   * throws.
   */
  private fun getJsonDataFromFile(filename: String): String? {
    Timber.i("Attempting to read calibration from $filename...")
    val file = File(filename)
    if (!file.exists()) {
      return null
    }
    return try {
      file.inputStream().bufferedReader().use { it.readText() }
    } catch (e: IOException) {
      e.printStackTrace()
      null
    }
  }

  /**
   * Looks up "<serialNumber>.json" in the app assets and returns null if it cannot be opened or
   * read.
   */
  private fun getJsonDataFromAsset(context: Context, serialNumber: String): String? {
    val fileName = "$serialNumber.json"
    val jsonString: String
    try {
      jsonString = context.resources.assets.open(fileName)
        .bufferedReader()
        .use {
          it.readText()
        }
    } catch (ioException: IOException) {
      ioException.printStackTrace()
      return null
    }
    return jsonString
  }
}

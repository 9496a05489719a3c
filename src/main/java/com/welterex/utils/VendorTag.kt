package com.welterex.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.LENS_FACING
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import com.welterex.rectification.util.StereoCalibrationDataLoader
import java.io.File
import java.io.PrintWriter
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

/**
 * Each of these is a getter, so the external storage root is looked up again on every access
 * rather than fixed when the file loads.
 */
val INVALID_REAR_CALIBRATION_FILENAME get() = "${Environment.getExternalStorageDirectory()}/.invalid_rear_calibration.json"
val OFILM_FRONT_CALIB_FILENAME get() = "${Environment.getExternalStorageDirectory()}/.stereo_calibration_front.json"
val OFILM_REAR_CALIB_FILENAME get() = "${Environment.getExternalStorageDirectory()}/.stereo_calibration_rear.json"

/**
 * Custom capture-result keys for the rear stereo pair, each read as a raw byte array of
 * little-endian doubles. From what writeTagsToJSON reads, M1, M2 and R need at least 72 bytes each
 * (9 doubles), D1 and D2 need 40 bytes (5 doubles), and T needs 24 bytes (3 doubles).
 */
internal val M1Key = CaptureResult.Key("org.ofilm.backcam.calibration.M1", ByteArray::class.java)
internal val D1Key = CaptureResult.Key("org.ofilm.backcam.calibration.D1", ByteArray::class.java)
internal val M2Key = CaptureResult.Key("org.ofilm.backcam.calibration.M2", ByteArray::class.java)
internal val D2Key = CaptureResult.Key("org.ofilm.backcam.calibration.D2", ByteArray::class.java)
internal val RKey = CaptureResult.Key("org.ofilm.backcam.calibration.R", ByteArray::class.java)
internal val TKey = CaptureResult.Key("org.ofilm.backcam.calibration.T", ByteArray::class.java)
private val RMSKey = CaptureResult.Key("org.ofilm.backcam.calibration.RMS", ByteArray::class.java)

/**
 * Custom keys for the front camera. writeFrontTagsToJSON reads 9 doubles (72 bytes) from each of
 * these arrays.
 */
private val frontRGBKey = CaptureResult.Key("org.opnous.frontcam.calibration.RGB", ByteArray::class.java)
private val frontIRKey = CaptureResult.Key("org.opnous.frontcam.calibration.IR", ByteArray::class.java)
private val frontRTKey = CaptureResult.Key("org.opnous.frontcam.calibration.RT", ByteArray::class.java)


/**
 * These futures are shared between the entry point and the capture callbacks.
 * generateAndValidateAllCalibration replaces both on every call, so a callback from an earlier run
 * that is still pending completes an old instance that nothing waits on.
 */
internal var rearCalibrationSuccessFuture: CompletableFuture<Unit> = CompletableFuture()
internal var frontCalibrationSuccessFuture: CompletableFuture<Unit> = CompletableFuture()

/**
 * Runs the front step first, then the rear step, and calls the callback on the main thread once
 * both futures complete. The callback receives true only if
 * StereoCalibrationDataLoader.loadCalibrationJSON returns non-null at that point. A future is
 * completed by the capture callback even when no file was written, so the loader check is what
 * decides success. If a capture never reaches its callback, for example because opening the camera
 * throws inside the launched coroutine, that future stays incomplete and the callback never runs.
 */
fun generateAndValidateAllCalibration(context: Context, calibrationFileGeneratedCallback: ((calibrationSuccess: Boolean) -> Unit)) {
    // These are reset before any completion so that this run's allOf waits on fresh futures rather
    // than ones already completed by an earlier call.
    frontCalibrationSuccessFuture = CompletableFuture()
    rearCalibrationSuccessFuture = CompletableFuture()

    // An existing file is accepted as it is and is not regenerated or revalidated here. The only
    // check on it is the loader call at the end.
    if (frontCalibrationFileGenerated(context)) {
        frontCalibrationSuccessFuture.complete(Unit)
    } else {
        generateFrontCalibration(context)
    }

    // hasRearCamera throws IllegalStateException for any model it does not list, so this call
    // fails there after front generation has already been started.
    if (hasRearCamera()) {
        if (rearCalibrationFileGenerated()) {
            rearCalibrationSuccessFuture.complete(Unit)
        } else {
            generateRearCalibration(context)
        }
    } else {
        // On a device with no rear camera, the rear future completes at once, so only the front
        // step gates the callback.
        rearCalibrationSuccessFuture.complete(Unit)
    }

    // allOf completes on whichever thread completes the last future. When both files already
    // exist, that happens synchronously, so the thenApply body runs on the calling thread.
    CompletableFuture
        .allOf(frontCalibrationSuccessFuture, rearCalibrationSuccessFuture)
        .thenApply {
            // The loader and the user callback are always moved to the main looper, whichever
            // thread finished the futures.
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                val calibrationLoader = StereoCalibrationDataLoader(context)
                val calibrationSuccess = calibrationLoader.loadCalibrationJSON() != null
                calibrationFileGeneratedCallback(calibrationSuccess)
            }
        }

}

/**
 * Only existence is checked. An earlier invalid rear capture writes
 * INVALID_REAR_CALIBRATION_FILENAME instead of this file, so the rear capture is attempted again
 * on the next run.
 */
private fun rearCalibrationFileGenerated() = File(OFILM_REAR_CALIB_FILENAME).exists()

/**
 * The context parameter is not used. The result depends only on whether the front file exists.
 */
private fun frontCalibrationFileGenerated(context: Context): Boolean {
    val calibFilename = OFILM_FRONT_CALIB_FILENAME
    return File(calibFilename).exists()
}

/**
 * launch on GlobalScope is not a child of runBlocking, so runBlocking returns as soon as the job
 * is started. The capture runs on the default dispatcher, and the caller is not blocked until it
 * finishes.
 */
private fun generateRearCalibration(applicationContext: Context) = runBlocking {
    GlobalScope.launch {
        readAndSaveCalibration(true, applicationContext) {
            // This runs when the rear capture callback fires, whether or not a file was written.
            rearCalibrationSuccessFuture.complete(Unit)
        }
    }
}

private fun generateFrontCalibration(applicationContext: Context) = runBlocking {
    GlobalScope.launch {
        readAndSaveCalibration(false, applicationContext) {
            frontCalibrationSuccessFuture.complete(Unit)
        }
    }
}

/**
 * Returns once the capture request has been submitted, not when the file is written. The callback
 * signals the end of the whole capture.
 */
suspend fun readAndSaveCalibration(useRearCam: Boolean, context: Context, calibrationFileGeneratedCallback: () -> Unit) {
    getVendorTags(useRearCam, context, calibrationFileGeneratedCallback)
}

/**
 * Attempts to open the camera specified by [cameraId] and returns as soon as the camera is opened
 * or an error occurs. The provided closeFuture is completed once the camera has been closed.
 */
@SuppressLint("MissingPermission")
internal suspend fun openCamera(
    manager: CameraManager,
    cameraId: String,
    handler: Handler? = null,
    closeFuture: CompletableFuture<Unit>
): CameraDevice = suspendCancellableCoroutine { cont ->
    manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
        // This resumes the suspended caller with the open device. Later state changes reach only
        // the other overrides.
        override fun onOpened(device: CameraDevice) { cont.resume(device) }

        // A camera lost before it opened is closed and fails the coroutine, as an error does.
        override fun onDisconnected(device: CameraDevice) {
            Timber.w("Camera $cameraId has been disconnected")
            device.close()
            if (cont.isActive) cont.resumeWithException(RuntimeException("Camera $cameraId has been disconnected"))
        }

        // Maps the documented StateCallback error constants to short labels for the exception
        // message. Any other code is labelled "Unknown".
        override fun onError(device: CameraDevice, error: Int) {
            val msg = when(error) {
                ERROR_CAMERA_DEVICE -> "Fatal (device)"
                ERROR_CAMERA_DISABLED -> "Device policy"
                ERROR_CAMERA_IN_USE -> "Camera in use"
                ERROR_CAMERA_SERVICE -> "Fatal (service)"
                ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
                else -> "Unknown"
            }
            val exc = RuntimeException("Camera $cameraId error: ($error) $msg")
            Timber.e(exc)
            // After the coroutine has already resumed with a device, a later error is only logged.
            // The isActive check stops a second resume, which would throw.
            if (cont.isActive) cont.resumeWithException(exc)
        }

        // The close future is completed from the camera handler thread. getVendorTags hangs reader
        // cleanup and the rear main-thread callback on this future.
        override fun onClosed(camera: CameraDevice) {
            super.onClosed(camera)
            closeFuture.complete(Unit)
        }
    }, handler)
}

/**
 * Start a [CameraCaptureSession] and return the configured session (as the result of the
 * suspend coroutine)
 */
internal suspend fun createCaptureSession(
    device: CameraDevice,
    targets: List<Surface>,
    handler: Handler? = null
): CameraCaptureSession = suspendCoroutine { cont ->
    // Create a capture session using the predefined targets; this also involves defining the
    // session state callback to be notified of when the session is ready
    device.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
        // The session is returned to the caller only after configuration succeeds.
        // suspendCoroutine is not cancellable, so the caller waits for one of these two callbacks.
        override fun onConfigured(session: CameraCaptureSession) = cont.resume(session)

        // Failure is raised as a RuntimeException, which getVendorTags catches so that it can
        // close the device before rethrowing.
        override fun onConfigureFailed(session: CameraCaptureSession) {
            val exc = RuntimeException("Camera ${device.id} session configuration failed")
            Timber.e(exc)
            cont.resumeWithException(exc)
        }
    }, handler)
}

/**
 * Lists every id, keeps the back-facing ones whose colour filter arrangement is GRBG, and returns
 * the second match. For example, matches of "0", "3" and "5" give "3". A single match "0" leaves
 * the default "2", even if no camera has that id.
 */
@Suppress("MagicNumber")
private fun findRearSingleCamera(cameraManager: CameraManager): String {
    Timber.i("Enumerated cameras: ${cameraManager.cameraIdList.contentToString()}")
    // The fallback id used when fewer than two cameras match the filter.
    var rearSingleCamera = "2"
    val allRearCams = cameraManager.cameraIdList.filter {
        (cameraManager.getCameraCharacteristics(it)[CameraCharacteristics.LENS_FACING] ==
                CameraCharacteristics.LENS_FACING_BACK && cameraManager.getCameraCharacteristics(it)[CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT]
                == CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GRBG)
    }
    // Picks the second matching camera in enumeration order; with fewer than two matches the fixed
    // id stays.
    rearSingleCamera = allRearCams.getOrNull(1) ?: rearSingleCamera
    return rearSingleCamera
}

/**
 * Waits until the camera service lists at least the expected number of ids, then picks the front
 * camera. Six ids are expected when hasRearCamera is true, and two otherwise. If the count is not
 * reached within 5000 ms, it throws IllegalStateException.
 */
private fun findFrontCameraId(cameraManager: CameraManager): String {
    val start = System.currentTimeMillis()
    val expectedNumberOfCameras = if (hasRearCamera()) 6 else 2
    // The loop polls cameraIdList continuously, with no sleep between checks, so it keeps its
    // thread busy for up to the 5000 ms limit.
    while (cameraManager.cameraIdList.size < expectedNumberOfCameras) {
        if (System.currentTimeMillis() - start > 5_000) {
            throw IllegalStateException(
                "Expected >= $expectedNumberOfCameras cameras, but found" +
                        " ${cameraManager.cameraIdList.size}"
            )
        }
    }
    Timber.i("Enumerated cameras: ${cameraManager.cameraIdList.contentToString()}")
    // With a rear camera present, a missing front-facing camera throws NoSuchElementException from
    // getCameraIdByLensFacing. Only the no-rear path has a fallback.
    return if (hasRearCamera()) {
        getCameraIdByLensFacing(cameraManager, LENS_FACING_FRONT)
    } else {
        findFrontCameraIdOnNoneRearCameraDevices(cameraManager)
    }
}

/**
 * Returns the first front-facing id, or the first back-facing id if no front-facing camera is
 * listed. If neither exists, the NoSuchElementException from the second lookup propagates.
 */
fun findFrontCameraIdOnNoneRearCameraDevices(cameraManager: CameraManager): String {
    return try {
        getCameraIdByLensFacing(cameraManager, LENS_FACING_FRONT)
    } catch (e: NoSuchElementException) {
        getCameraIdByLensFacing(cameraManager, LENS_FACING_BACK)
    }
}

/**
 * Returns the first id in enumeration order whose LENS_FACING equals lensFacing. If none matches,
 * first throws NoSuchElementException.
 */
fun getCameraIdByLensFacing(cameraManager: CameraManager, lensFacing: Int): String {
    return cameraManager.cameraIdList.first { id ->
        cameraManager.getCameraCharacteristics(id).get(LENS_FACING) == lensFacing
    }
}

/**
 * Sets up a single-image reader and a dedicated handler thread, opens the selected camera,
 * configures a session with the reader as the only target, and submits one capture. The result
 * metadata, not the image, carries the calibration arrays, and the capture callback decodes them
 * and writes the file. Every exit path closes the camera, and the closed state triggers cleanup of
 * the reader and thread. Opening or session failures propagate to the caller as exceptions.
 */
internal suspend fun getVendorTags(useRearCam: Boolean, context: Context, calibrationFileGeneratedCallback: () -> Unit) {
    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    // The rear camera uses RAW_SENSOR and the front uses JPEG, both at 2304 by 1728 with room for
    // only one image. No image is ever acquired from this reader.
    val reader = ImageReader.newInstance(
        2304,
        1728,
        if (useRearCam) ImageFormat.RAW_SENSOR else ImageFormat.JPEG,
        1
    )

    // All camera callbacks for this capture run on this thread's looper. It is quit only after the
    // device reports that it has closed.
    val handlerThread = HandlerThread("CameraThread").apply { start() }
    val cameraHandler = Handler(handlerThread.looper)

    // The rear path takes the id without waiting, while the front path may block this coroutine's
    // thread for up to 5000 ms while the cameras are enumerated.
    val cameraId = if (useRearCam) findRearSingleCamera(cameraManager) else findFrontCameraId(cameraManager)

    val closeFuture = CompletableFuture<Unit>()
    // Once the camera has closed, its thread and the reader are done with.
    closeFuture.thenAccept {
        // The reader is closed only after the device has closed, so its surface is never released
        // while the camera may still write to it.
        reader.close()
        handlerThread.quitSafely()
    }

    // Suspends until onOpened fires, or throws if the camera disconnects or reports an error
    // before opening.
    val cameraDevice = openCamera(
        cameraManager,
        cameraId,
        cameraHandler,
        closeFuture
    )

    val targets: List<Surface> = listOf(reader.surface)

    val session: CameraCaptureSession = try {
        createCaptureSession(cameraDevice, targets, cameraHandler)
    } catch (e: RuntimeException) {
        // The camera opened above is closed before the failure goes on.
        cameraDevice.close()
        throw e
    }

    // A single request from the preview template that targets only the reader surface. It is sent
    // once with capture, not as a repeating request.
    val captureRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
        addTarget(reader.surface)
    }

    // Handles the rear result. It closes the camera, writes the rear JSON only when all six arrays
    // are present, and then waits for the device to finish closing before notifying the caller on
    // the main thread.
    val rearCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(
            session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult
        ) {
            super.onCaptureCompleted(session, request, result)

            Timber.d("REAR CAPTURE COMPLETED")

            // The device is closed before the arrays are read. The result object is already
            // delivered, so the keys can still be read afterwards.
            cameraDevice.close()
            session.device.close()
            session.close()

            // Each key is checked for presence before it is read. A result that lacks any one of
            // the six arrays writes no file, but the callback still fires.
            val availableKeys = result.keys

            val m1 = if (availableKeys.contains(M1Key)) result[M1Key] else null
            val m2 = if (availableKeys.contains(M2Key)) result[M2Key] else null
            val d1 = if (availableKeys.contains(D1Key)) result[D1Key] else null
            val d2 = if (availableKeys.contains(D2Key)) result[D2Key] else null
            val r = if (availableKeys.contains(RKey)) result[RKey] else null
            val t = if (availableKeys.contains(TKey)) result[TKey] else null

            // writeTagsToJSON may still write nothing, or write only the invalid-data file,
            // depending on T and the range checks.
            if (m1 != null && m2 != null && d1 != null && d2 != null && r != null && t != null) {
                writeTagsToJSON(m1, m2, d1, d2, r, t)
            }

            // Waiting on closeFuture means the main-thread callback comes after the camera has
            // closed. If the future is already complete, thenAccept runs the post at once on this
            // handler thread.
            closeFuture.thenAccept {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    calibrationFileGeneratedCallback()
                }
            }
        }

        // A failed capture has no tags: the camera is closed and the caller goes on to the
        // loader check, as when tags are missing.
        override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
            super.onCaptureFailed(session, request, failure)
            cameraDevice.close()
            session.close()
            closeFuture.thenAccept {
                Handler(Looper.getMainLooper()).post { calibrationFileGeneratedCallback() }
            }
        }
    }

    // Handles the front result in the same way as the rear callback, except that it posts to the
    // main thread at once rather than waiting for the device to close. The file is written
    // whenever all three arrays are present, with no range checks.
    val frontCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(
            session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult
        ) {
            super.onCaptureCompleted(session, request, result)

            Timber.d("FRONT CAPTURE COMPLETED")

            cameraDevice.close()
            session.device.close()
            session.close()

            val availableKeys = result.keys

            val rgb = if (availableKeys.contains(frontRGBKey)) result[frontRGBKey] else null
            val ir = if (availableKeys.contains(frontIRKey)) result[frontIRKey] else null
            val rt = if (availableKeys.contains(frontRTKey)) result[frontRTKey] else null

            if (rgb != null && ir != null && rt != null) {
                writeFrontTagsToJSON(rgb, ir, rt)
            }

            // Unlike the rear path, this post does not wait for closeFuture, so the caller may be
            // notified before the device has finished closing.
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                calibrationFileGeneratedCallback()
            }

        }

        // A failed front capture writes nothing and notifies at once, so the entry point falls
        // through to the loader check.
        override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
            super.onCaptureFailed(session, request, failure)
            cameraDevice.close()
            session.close()
            Handler(Looper.getMainLooper()).post { calibrationFileGeneratedCallback() }
        }
    }

    // Only one of the two callbacks is ever registered per call, chosen by the same flag that
    // picked the camera and image format.
    val callback = if (useRearCam) rearCallback else frontCallback
    session.capture(captureRequest.build(), callback, cameraHandler)
}

/**
 * Decodes little-endian doubles with help from a second reversal done by the caller. Reversing all
 * the bytes and reading big-endian 8-byte values at offsets 0, 8 and so on yields the elements
 * last to first, so the caller's reversedArray restores their order. With 16 bytes, element 0 of
 * the result comes from original bytes 8 to 15. If the size is not a multiple of 8, the leading
 * bytes of the original array are the ones dropped.
 */
@Suppress("MagicNumber")
private fun toDouble(bytes: ByteArray): DoubleArray{
    // A wrapped buffer is big-endian by default, and that is what makes reading the reversed bytes
    // equal to a little-endian read.
    val reversedBytes = bytes.reversedArray()
    val buffer = ByteBuffer.wrap(reversedBytes)
    // Integer division sets the count. For example, 20 bytes give 2 doubles, and the first 4
    // original bytes are ignored.
    val doubles = DoubleArray(bytes.size / 8)
    for (i in doubles.indices) {
        // The absolute getDouble does not move the buffer position, so each read depends only on
        // its index times 8.
        doubles[i] = buffer.getDouble(i * 8)
    }
    return doubles
}

/**
 * Treats the nine values as a row-major 3 by 3 matrix. Indices 0 and 4 must lie in 2000 to 6000,
 * indices 2 and 5 in 1000 to 3000, the off-diagonal indices 1, 3, 6 and 7 must be exactly 0.0, and
 * index 8 must be exactly 1.0. For example, 3000, 0, 1500, 0, 3000, 1200, 0, 0, 1 passes. Fewer
 * than nine elements throw ArrayIndexOutOfBoundsException.
 */
@Suppress("MagicNumber")
private fun validateMArray(doubles: DoubleArray): Boolean {
    // Value checks for M arrays
    if (doubles[0] < 2000 || doubles[0] > 6000) return false
    // Bounds are inclusive, so exactly 2000 or 6000 passes. Each limit is checked one at a time
    // and the first failing check returns false.
    if (doubles[4] < 2000 || doubles[4] > 6000) return false
    for (d in listOf(doubles[1], doubles[3], doubles[6], doubles[7])) {
        if (d != 0.0) return false
    }
    if (doubles[2] < 1000 || doubles[2] > 3000) return false
    if (doubles[5] < 1000 || doubles[5] > 3000) return false
    if (doubles[8] != 1.0) return false
    return true
}

/**
 * Applies validateMArray to both matrices and requires only the first three entries of R to lie
 * within -2 to 2, inclusive. D1, D2, T and the rest of R are not range-checked.
 */
fun validateRearParams(M1: DoubleArray, M2: DoubleArray, R: DoubleArray): Boolean {
    if (!validateMArray(M1)) return false
    if (!validateMArray(M2)) return false

    if (R[0] < -2 || R[0] > 2) return false
    if (R[1] < -2 || R[1] > 2) return false
    if (R[2] < -2 || R[2] > 2) return false

    return true
}

/**
 * Decodes the six rear arrays and writes the rear calibration JSON when the data passes the
 * checks. If every element of T is 0.0, it writes nothing at all. If T is non-zero but
 * validateRearParams fails, it writes only the invalid-data file. Every parameter must be
 * non-null, because the double-bang operator throws NullPointerException otherwise. The rear
 * callback guarantees this before calling.
 */
@Suppress("MagicNumber", "StringLiteral", "LongMethod", "ComplexMethod")
internal fun writeTagsToJSON(
    m1Bytes: ByteArray?,
    m2Bytes: ByteArray?,
    d1Bytes: ByteArray?,
    d2Bytes: ByteArray?,
    rBytes: ByteArray?,
    tBytes: ByteArray?
) {
    val m1 = toDouble(m1Bytes!!).reversedArray()
    val m2 = toDouble(m2Bytes!!).reversedArray()
    val d1 = toDouble(d1Bytes!!).reversedArray()
    val d2 = toDouble(d2Bytes!!).reversedArray()
    val r = toDouble(rBytes!!).reversedArray()
    val t = toDouble(tBytes!!).reversedArray()

    // This gate means an all-zero translation leaves both the rear file and the invalid-data file
    // untouched. rearCalibrationFileGenerated then stays false.
    if (t[0] != 0.0 || t[1] != 0.0 || t[2] != 0.0) {
        if (!validateRearParams(m1, m2, r)) {
                createInvalidTagJSONFile(m1, m2, r)
            Timber.d("INVALID REAR CALIBRATION DATA")
        } else {
            // Converting through BigDecimal of the double's string gives plain decimal text for
            // moderate exponents. For example, 1.0E-4 becomes 0.00010, while 1.0E-7 stays 1.0E-7.
            // A NaN or infinite value throws NumberFormatException here.
            val m1_1 = BigDecimal(m1[0].toString()).toString()
            val m1_2 = BigDecimal(m1[1].toString()).toString()
            val m1_3 = BigDecimal(m1[2].toString()).toString()
            val m1_4 = BigDecimal(m1[3].toString()).toString()
            val m1_5 = BigDecimal(m1[4].toString()).toString()
            val m1_6 = BigDecimal(m1[5].toString()).toString()
            val m1_7 = BigDecimal(m1[6].toString()).toString()
            val m1_8 = BigDecimal(m1[7].toString()).toString()
            val m1_9 = BigDecimal(m1[8].toString()).toString()

            val m2_1 = BigDecimal(m2[0].toString()).toString()
            val m2_2 = BigDecimal(m2[1].toString()).toString()
            val m2_3 = BigDecimal(m2[2].toString()).toString()
            val m2_4 = BigDecimal(m2[3].toString()).toString()
            val m2_5 = BigDecimal(m2[4].toString()).toString()
            val m2_6 = BigDecimal(m2[5].toString()).toString()
            val m2_7 = BigDecimal(m2[6].toString()).toString()
            val m2_8 = BigDecimal(m2[7].toString()).toString()
            val m2_9 = BigDecimal(m2[8].toString()).toString()

            val d1_1 = BigDecimal(d1[0].toString()).toString()
            val d1_2 = BigDecimal(d1[1].toString()).toString()
            val d1_3 = BigDecimal(d1[2].toString()).toString()
            val d1_4 = BigDecimal(d1[3].toString()).toString()
            val d1_5 = BigDecimal(d1[4].toString()).toString()

            val d2_1 = BigDecimal(d2[0].toString()).toString()
            val d2_2 = BigDecimal(d2[1].toString()).toString()
            val d2_3 = BigDecimal(d2[2].toString()).toString()
            val d2_4 = BigDecimal(d2[3].toString()).toString()
            val d2_5 = BigDecimal(d2[4].toString()).toString()

            val r_1 = BigDecimal(r[0].toString()).toString()
            val r_2 = BigDecimal(r[1].toString()).toString()
            val r_3 = BigDecimal(r[2].toString()).toString()
            val r_4 = BigDecimal(r[3].toString()).toString()
            val r_5 = BigDecimal(r[4].toString()).toString()
            val r_6 = BigDecimal(r[5].toString()).toString()
            val r_7 = BigDecimal(r[6].toString()).toString()
            val r_8 = BigDecimal(r[7].toString()).toString()
            val r_9 = BigDecimal(r[8].toString()).toString()

            val t_1 = BigDecimal(t[0].toString()).toString()
            val t_2 = BigDecimal(t[1].toString()).toString()
            val t_3 = BigDecimal(t[2].toString()).toString()

            // Assembled by hand: M1, M2 and R become three rows of three in index order, D1 and D2
            // each become one row of five, and T is a flat list of three. width and height are
            // fixed literals, not the reader's 2304 by 1728, and SN is written as -1.
            val jsonStr =
                "{\n" +
                        "\t\"width\": 4640, \n" +
                        "\t\"height\": 3488, \n" +
                        "\t\"M1\": [\n" +
                        "\t\t[\n" +
                        "\t\t\t$m1_1,\n" +
                        "\t\t\t$m1_2,\n" +
                        "\t\t\t$m1_3\n" +
                        "\t\t],\n" +
                        "\t\t[\n" +
                        "\t\t\t$m1_4,\n" +
                        "\t\t\t$m1_5,\n" +
                        "\t\t\t$m1_6\n" +
                        "\t\t],\n" +
                        "\t\t[\n" +
                        "\t\t\t$m1_7,\n" +
                        "\t\t\t$m1_8,\n" +
                        "\t\t\t$m1_9\n" +
                        "\t\t]\n" +
                        "\t],\n" +
                        "\t\"M2\": [\n" +
                        "\t\t[\n" +
                        "\t\t\t$m2_1,\n" +
                        "\t\t\t$m2_2,\n" +
                        "\t\t\t$m2_3\n" +
                        "\t\t],\n" +
                        "\t\t[\n" +
                        "\t\t\t$m2_4,\n" +
                        "\t\t\t$m2_5,\n" +
                        "\t\t\t$m2_6\n" +
                        "\t\t],\n" +
                        "\t\t[\n" +
                        "\t\t\t$m2_7,\n" +
                        "\t\t\t$m2_8,\n" +
                        "\t\t\t$m2_9\n" +
                        "\t\t]\n" +
                        "\t],\n" +
                        "\t\"D1\": [\n" +
                        "\t\t[\n" +
                        "\t\t\t$d1_1,\n" +
                        "\t\t\t$d1_2,\n" +
                        "\t\t\t$d1_3,\n" +
                        "\t\t\t$d1_4,\n" +
                        "\t\t\t$d1_5\n" +
                        "\t\t]\n" +
                        "\t],\n" +
                        "\t\"D2\": [\n" +
                        "\t\t[\n" +
                        "\t\t\t$d2_1,\n" +
                        "\t\t\t$d2_2,\n" +
                        "\t\t\t$d2_3,\n" +
                        "\t\t\t$d2_4,\n" +
                        "\t\t\t$d2_5\n" +
                        "\t\t]\n" +
                        "\t],\n" +
                        "\t\"R\": [\n" +
                        "\t\t[\n" +
                        "\t\t\t$r_1,\n" +
                        "\t\t\t$r_2,\n" +
                        "\t\t\t$r_3\n" +
                        "\t\t],\n" +
                        "\t\t[\n" +
                        "\t\t\t$r_4,\n" +
                        "\t\t\t$r_5,\n" +
                        "\t\t\t$r_6\n" +
                        "\t\t],\n" +
                        "\t\t[\n" +
                        "\t\t\t$r_7,\n" +
                        "\t\t\t$r_8,\n" +
                        "\t\t\t$r_9\n" +
                        "\t\t]\n" +
                        "\t],\n" +
                        "\t\"T\": [\n" +
                        "\t\t\t$t_1,\n" +
                        "\t\t\t$t_2,\n" +
                        "\t\t\t$t_3\n" +
                        "\t],\n" +
                        "\t\"SN\": -1\n" +
                        "}\n"
            // createNewFile returns false and leaves the file alone if it already exists.
            // outputStream then truncates it, so any earlier contents are replaced.
            File(OFILM_REAR_CALIB_FILENAME).also { file ->
                file.createNewFile()
                PrintWriter(file.outputStream().bufferedWriter()).use { out -> out.print(jsonStr) }
            }
        }
    }
}

/**
 * Decodes the three front arrays and writes the front calibration JSON with no range checks. The
 * first nine values of each array map by index: RGB and IR to fx, fy, cx, cy, k1, k2, p1, p2 and
 * k3, and RT to R0 to R2, T0 to T2, and RMS0 to RMS2. Any array shorter than 72 bytes throws when
 * index 8 is read.
 */
@Suppress("MagicNumber", "StringLiteral", "LongMethod", "ComplexMethod")
private fun writeFrontTagsToJSON(
    rgbBytes: ByteArray?,
    irBytes: ByteArray?,
    rtBytes: ByteArray?
) {
    // This uses the same decode-then-reverse pair as the rear path, so element order matches the
    // byte order of each array.
    val rgb = toDouble(rgbBytes!!).reversedArray()
    val ir = toDouble(irBytes!!).reversedArray()
    val rt = toDouble(rtBytes!!).reversedArray()

    // The same string conversion as the rear path, with the same exponent formatting and the same
    // NumberFormatException on NaN or infinity.
    val rgb_1 = BigDecimal(rgb[0].toString()).toString()
    val rgb_2 = BigDecimal(rgb[1].toString()).toString()
    val rgb_3 = BigDecimal(rgb[2].toString()).toString()
    val rgb_4 = BigDecimal(rgb[3].toString()).toString()
    val rgb_5 = BigDecimal(rgb[4].toString()).toString()
    val rgb_6 = BigDecimal(rgb[5].toString()).toString()
    val rgb_7 = BigDecimal(rgb[6].toString()).toString()
    val rgb_8 = BigDecimal(rgb[7].toString()).toString()
    val rgb_9 = BigDecimal(rgb[8].toString()).toString()

    val ir_1 = BigDecimal(ir[0].toString()).toString()
    val ir_2 = BigDecimal(ir[1].toString()).toString()
    val ir_3 = BigDecimal(ir[2].toString()).toString()
    val ir_4 = BigDecimal(ir[3].toString()).toString()
    val ir_5 = BigDecimal(ir[4].toString()).toString()
    val ir_6 = BigDecimal(ir[5].toString()).toString()
    val ir_7 = BigDecimal(ir[6].toString()).toString()
    val ir_8 = BigDecimal(ir[7].toString()).toString()
    val ir_9 = BigDecimal(ir[8].toString()).toString()

    val rt_1 = BigDecimal(rt[0].toString()).toString()
    val rt_2 = BigDecimal(rt[1].toString()).toString()
    val rt_3 = BigDecimal(rt[2].toString()).toString()
    val rt_4 = BigDecimal(rt[3].toString()).toString()
    val rt_5 = BigDecimal(rt[4].toString()).toString()
    val rt_6 = BigDecimal(rt[5].toString()).toString()
    val rt_7 = BigDecimal(rt[6].toString()).toString()
    val rt_8 = BigDecimal(rt[7].toString()).toString()
    val rt_9 = BigDecimal(rt[8].toString()).toString()

    // Each value is written as a single-element array under its own key. width and height are the
    // same fixed literals used in the rear file.
    val jsonStr =
        "{\n" +
                "\t\"width\": 4640, \n" +
                "\t\"height\": 3488, \n" +
                "\t\"RGB_fx\": [\n" +
                "\t\t\t$rgb_1\n" +
                "\t],\n" +
                "\t\"RGB_fy\": [\n" +
                "\t\t\t$rgb_2\n" +
                "\t],\n" +
                "\t\"RGB_cx\": [\n" +
                "\t\t\t$rgb_3\n" +
                "\t],\n" +
                "\t\"RGB_cy\": [\n" +
                "\t\t\t$rgb_4\n" +
                "\t],\n" +
                "\t\"RGB_k1\": [\n" +
                "\t\t\t$rgb_5\n" +
                "\t],\n" +
                "\t\"RGB_k2\": [\n" +
                "\t\t\t$rgb_6\n" +
                "\t],\n" +
                "\t\"RGB_p1\": [\n" +
                "\t\t\t$rgb_7\n" +
                "\t],\n" +
                "\t\"RGB_p2\": [\n" +
                "\t\t\t$rgb_8\n" +
                "\t],\n" +
                "\t\"RGB_k3\": [\n" +
                "\t\t\t$rgb_9\n" +
                "\t],\n" +
                "\t\"IR_fx\": [\n" +
                "\t\t\t$ir_1\n" +
                "\t],\n" +
                "\t\"IR_fy\": [\n" +
                "\t\t\t$ir_2\n" +
                "\t],\n" +
                "\t\"IR_cx\": [\n" +
                "\t\t\t$ir_3\n" +
                "\t],\n" +
                "\t\"IR_cy\": [\n" +
                "\t\t\t$ir_4\n" +
                "\t],\n" +
                "\t\"IR_k1\": [\n" +
                "\t\t\t$ir_5\n" +
                "\t],\n" +
                "\t\"IR_k2\": [\n" +
                "\t\t\t$ir_6\n" +
                "\t],\n" +
                "\t\"IR_p1\": [\n" +
                "\t\t\t$ir_7\n" +
                "\t],\n" +
                "\t\"IR_p2\": [\n" +
                "\t\t\t$ir_8\n" +
                "\t],\n" +
                "\t\"IR_k3\": [\n" +
                "\t\t\t$ir_9\n" +
                "\t],\n" +
                "\t\"R0\": [\n" +
                "\t\t\t$rt_1\n" +
                "\t],\n" +
                "\t\"R1\": [\n" +
                "\t\t\t$rt_2\n" +
                "\t],\n" +
                "\t\"R2\": [\n" +
                "\t\t\t$rt_3\n" +
                "\t],\n" +
                "\t\"T0\": [\n" +
                "\t\t\t$rt_4\n" +
                "\t],\n" +
                "\t\"T1\": [\n" +
                "\t\t\t$rt_5\n" +
                "\t],\n" +
                "\t\"T2\": [\n" +
                "\t\t\t$rt_6\n" +
                "\t],\n" +
                "\t\"RMS0\": [\n" +
                "\t\t\t$rt_7\n" +
                "\t],\n" +
                "\t\"RMS1\": [\n" +
                "\t\t\t$rt_8\n" +
                "\t],\n" +
                "\t\"RMS2\": [\n" +
                "\t\t\t$rt_9\n" +
                "\t],\n" +
                "\t\"SN\": NA\n" +
                "}\n"
    // Existing contents are replaced, as in the rear writer. The front file has no invalid-data
    // alternative.
    File(OFILM_FRONT_CALIB_FILENAME).also { file ->
        file.createNewFile()
        PrintWriter(file.outputStream().bufferedWriter()).use { out -> out.print(jsonStr) }
    }

}

/**
 * If we generate an invalid rear calibration file, create a JSON file with the M1, M2, R values.
 */
@Suppress("MagicNumber", "StringLiteral", "ComplexMethod")
fun createInvalidTagJSONFile(
    M1Doubles: DoubleArray,
    M2Doubles: DoubleArray,
    RDoubles: DoubleArray
) {
    // Writes M1, M2 and R as 3 by 3 row-major arrays to a separate file, so that rejected rear
    // data can be inspected without creating the rear calibration file. An existing file is
    // deleted first. D1, D2 and T are not recorded, and each array needs at least nine elements.
    Timber.d("Write to file - INVALID REAR CALIBRATION DATA")
    val m1_1 = BigDecimal(M1Doubles[0].toString()).toString()
    val m1_2 = BigDecimal(M1Doubles[1].toString()).toString()
    val m1_3 = BigDecimal(M1Doubles[2].toString()).toString()
    val m1_4 = BigDecimal(M1Doubles[3].toString()).toString()
    val m1_5 = BigDecimal(M1Doubles[4].toString()).toString()
    val m1_6 = BigDecimal(M1Doubles[5].toString()).toString()
    val m1_7 = BigDecimal(M1Doubles[6].toString()).toString()
    val m1_8 = BigDecimal(M1Doubles[7].toString()).toString()
    val m1_9 = BigDecimal(M1Doubles[8].toString()).toString()

    val m2_1 = BigDecimal(M2Doubles[0].toString()).toString()
    val m2_2 = BigDecimal(M2Doubles[1].toString()).toString()
    val m2_3 = BigDecimal(M2Doubles[2].toString()).toString()
    val m2_4 = BigDecimal(M2Doubles[3].toString()).toString()
    val m2_5 = BigDecimal(M2Doubles[4].toString()).toString()
    val m2_6 = BigDecimal(M2Doubles[5].toString()).toString()
    val m2_7 = BigDecimal(M2Doubles[6].toString()).toString()
    val m2_8 = BigDecimal(M2Doubles[7].toString()).toString()
    val m2_9 = BigDecimal(M2Doubles[8].toString()).toString()

    val r_1 = BigDecimal(RDoubles[0].toString()).toString()
    val r_2 = BigDecimal(RDoubles[1].toString()).toString()
    val r_3 = BigDecimal(RDoubles[2].toString()).toString()
    val r_4 = BigDecimal(RDoubles[3].toString()).toString()
    val r_5 = BigDecimal(RDoubles[4].toString()).toString()
    val r_6 = BigDecimal(RDoubles[5].toString()).toString()
    val r_7 = BigDecimal(RDoubles[6].toString()).toString()
    val r_8 = BigDecimal(RDoubles[7].toString()).toString()
    val r_9 = BigDecimal(RDoubles[8].toString()).toString()

    val jsonStr =
        "{\n" +
                    "\t\"M1\": [\n" +
                    "\t\t[\n" +
                    "\t\t\t$m1_1,\n" +
                    "\t\t\t$m1_2,\n" +
                    "\t\t\t$m1_3\n" +
                    "\t\t],\n" +
                    "\t\t[\n" +
                    "\t\t\t$m1_4,\n" +
                    "\t\t\t$m1_5,\n" +
                    "\t\t\t$m1_6\n" +
                    "\t\t],\n" +
                    "\t\t[\n" +
                    "\t\t\t$m1_7,\n" +
                    "\t\t\t$m1_8,\n" +
                    "\t\t\t$m1_9\n" +
                    "\t\t]\n" +
                    "\t],\n" +
                    "\t\"M2\": [\n" +
                    "\t\t[\n" +
                    "\t\t\t$m2_1,\n" +
                    "\t\t\t$m2_2,\n" +
                    "\t\t\t$m2_3\n" +
                    "\t\t],\n" +
                    "\t\t[\n" +
                    "\t\t\t$m2_4,\n" +
                    "\t\t\t$m2_5,\n" +
                    "\t\t\t$m2_6\n" +
                    "\t\t],\n" +
                    "\t\t[\n" +
                    "\t\t\t$m2_7,\n" +
                    "\t\t\t$m2_8,\n" +
                    "\t\t\t$m2_9\n" +
                    "\t\t]\n" +
                    "\t],\n" +
                    "\t\"R\": [\n" +
                    "\t\t[\n" +
                    "\t\t\t$r_1,\n" +
                    "\t\t\t$r_2,\n" +
                    "\t\t\t$r_3\n" +
                    "\t\t],\n" +
                    "\t\t[\n" +
                    "\t\t\t$r_4,\n" +
                    "\t\t\t$r_5,\n" +
                    "\t\t\t$r_6\n" +
                    "\t\t],\n" +
                    "\t\t[\n" +
                    "\t\t\t$r_7,\n" +
                    "\t\t\t$r_8,\n" +
                    "\t\t\t$r_9\n" +
                    "\t\t]\n" +
                    "\t]\n" +
                    "}\n"

    // The file is recreated on every invalid capture, so only the most recent rejected data is
    // kept.
    File(INVALID_REAR_CALIBRATION_FILENAME).also { file ->
        if (file.exists()) file.delete()
        file.createNewFile()
        PrintWriter(file.outputStream().bufferedWriter()).use { out -> out.print(jsonStr) }
    }
}

/**
 * Decides rear-camera presence from Build.MODEL alone, with one listed model true and one false.
 * Any other model throws IllegalStateException, and that propagates through
 * generateAndValidateAllCalibration and findFrontCameraId.
 */
fun hasRearCamera(): Boolean {
    return when (Build.MODEL) {
        "LPD-10W" -> true
        "LPD-11W" -> false
        else -> throw IllegalStateException("Unexpected model: ${Build.MODEL}")
    }

}

package com.welterex.camera

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.util.Size
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The device's part in the camera tests: the tablet's accelerometer, its six cameras (two back, a front colour, a
 * front ToF and two eye-tracking cameras), its calibration, camera frames arriving in a manager's textures, and pictures (JPEG) or raw
 * frames arriving in its readers.
 */
object Device {
    fun setUp() {
        ShadowBuild.setModel("LPD-10W")
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        val cameras = shadowOf(application.getSystemService(CameraManager::class.java))
        fun camera(facing: Int, capabilities: IntArray, size: Size) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(it).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, capabilities)
            shadowOf(it).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, size.width, size.height))
            shadowOf(it).set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT,
                CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GRBG)
        }
        val colour = intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
        cameras.addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, colour, Size(4640, 3488)))
        cameras.addCamera("1", camera(CameraCharacteristics.LENS_FACING_BACK, colour, Size(4640, 3488)))
        cameras.addCamera("2", camera(CameraCharacteristics.LENS_FACING_FRONT, colour, Size(3228, 2446)))
        cameras.addCamera("3", camera(CameraCharacteristics.LENS_FACING_FRONT,
            intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT), Size(328, 248)))
        shadowOf(application.getSystemService(android.hardware.SensorManager::class.java))
            .addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER))
        // the two eye-tracking cameras of the panel
        cameras.addCamera("4", camera(CameraCharacteristics.LENS_FACING_EXTERNAL, colour, Size(640, 480)))
        cameras.addCamera("5", camera(CameraCharacteristics.LENS_FACING_EXTERNAL, colour, Size(640, 480)))
    }

    /** The device held with gravity along +x (landscape) or +y (portrait). */
    fun hold(portrait: Boolean) {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(android.hardware.SensorManager::class.java)!!
        val gravity = if (portrait) floatArrayOf(0f, 9.8f, 0f) else floatArrayOf(9.8f, 0f, 0f)
        shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder
            .newBuilder(sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER), gravity).build())
    }

    /** Runs body, then fails on the errors that other threads (GL and draw threads) threw meanwhile. */
    fun failOnThreadErrors(body: () -> Unit) {
        val errors = java.util.Collections.synchronizedList(mutableListOf<Throwable>())
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors.add(e) }
        try {
            body()
            org.junit.Assert.assertEquals(emptyList<Throwable>(), errors)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    /** The camera has taken the captures queued in a session, which then reports its queue empty. */
    fun queueEmpty(session: Any) {
        val callback = org.robolectric.util.ReflectionHelpers.getField<android.hardware.camera2.CameraCaptureSession.StateCallback>(session, "mStateCallback")
        callback.onCaptureQueueEmpty(session as android.hardware.camera2.CameraCaptureSession)
    }

    /** Runs start, then fails unless the threads named name that it started end within 10 s. */
    fun threadsEnd(name: String, start: () -> Unit) {
        fun named() = Thread.getAllStackTraces().keys.filter { it.name == name }.toSet()
        val before = named()
        start()
        val started = named() - before
        val deadline = System.currentTimeMillis() + 10_000
        while (started.any { it.isAlive } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        org.junit.Assert.assertTrue("$name still runs", started.none { it.isAlive })
    }

    /** 4 GB free in the app's storage. */
    fun storage() = org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 2_000_000, 1_000_000, 1_000_000)

    /** The factory calibration where the app looks for it. */
    fun calibrate() {
        val application = RuntimeEnvironment.getApplication()
        File(android.os.Environment.getExternalStorageDirectory(), ".calibration.json")
            .writeBytes(application.assets.open("2FF001000000A0B_rear.json").readBytes())
    }

    private fun field(owner: Any, name: String): Any? {
        var type: Class<*>? = owner.javaClass
        while (type != null) {
            try {
                return type.getDeclaredField(name).apply { isAccessible = true }.get(owner)
            } catch (e: NoSuchFieldException) {
                type = type.superclass
            }
        }
        throw NoSuchFieldException(name)
    }

    /** Runs work on the manager's camera thread and waits for it. */
    private fun onCameraThread(manager: LeiaCameraManager, work: () -> Unit) {
        val done = CountDownLatch(1)
        (field(manager, "handler") as Handler).post { try { work() } finally { done.countDown() } }
        check(done.await(10, TimeUnit.SECONDS))
    }

    private fun streams(manager: LeiaCameraManager) = field(manager, "streams") as List<*>

    /** Each camera of the manager delivers a frame to its texture. */
    fun frame(manager: LeiaCameraManager) = onCameraThread(manager) {
        for (stream in streams(manager)) {
            val texture = field(stream!!, "texture") as SurfaceTexture
            SurfaceTexture::class.java.getDeclaredMethod("postEventFromNative", WeakReference::class.java)
                .apply { isAccessible = true }.invoke(null, WeakReference(texture))
        }
    }

    /** Each camera of the manager delivers a JPEG of a picture filled with its colour. */
    fun photo(manager: LeiaCameraManager, vararg colours: Int) = onCameraThread(manager) {
        streams(manager).forEachIndexed { i, stream ->
            val jpeg = ByteArrayOutputStream().also {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(colours[i]) }
                    .compress(Bitmap.CompressFormat.JPEG, 95, it)
            }.toByteArray()
            deliver(field(stream!!, "jpegReader") as ImageReader, ByteBuffer.wrap(jpeg), 1000L + i)
        }
    }

    /** The media store: the pictures and videos in DCIM/Camera, newest first. */
    class CameraRoll : android.content.ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: android.net.Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            android.database.MatrixCursor(projection).apply {
                val folder = File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Camera")
                for (file in folder.listFiles().orEmpty().sortedByDescending { it.lastModified() })
                    addRow(arrayOf<Any>(1L, file.path, if (file.name.endsWith(".mp4")) "video/mp4" else "image/jpeg", "Camera"))
            }
        override fun getType(uri: android.net.Uri): String? = null
        override fun insert(uri: android.net.Uri, values: android.content.ContentValues?): android.net.Uri? = null
        override fun delete(uri: android.net.Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /** The manager's recorder writes its file, whose first frame, read back, is the given picture. */
    fun recorded(manager: LeiaCameraManager, frame: Bitmap) {
        val recorder = field(manager, "recorder") as android.media.MediaRecorder
        File(shadowOf(recorder).outputPath).writeBytes(ByteArray(100))
        org.robolectric.shadows.util.DataSource.setFileDescriptorTransform { _, _ -> "recorded" }
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(org.robolectric.shadows.util.DataSource.toDataSource("recorded"), -1, frame)
    }

    /** The manager's recorder reports what (a MediaRecorder.MEDIA_RECORDER_INFO_ code) to its listener. */
    fun recorderInfo(manager: LeiaCameraManager, what: Int) {
        val recorder = field(manager, "recorder") as android.media.MediaRecorder
        shadowOf(recorder).infoListener.onInfo(recorder, what, 0)
    }

    /** The reader's listener gets an image whose first plane holds data. */
    fun deliver(reader: ImageReader, data: ByteBuffer, timestamp: Long) {
        val plane = mock(Image.Plane::class.java)
        `when`(plane.buffer).thenReturn(data)
        val image = mock(Image::class.java)
        `when`(image.planes).thenReturn(arrayOf(plane))
        `when`(image.timestamp).thenReturn(timestamp)
        val device = mock(ImageReader::class.java)
        `when`(device.acquireLatestImage()).thenReturn(image)
        `when`(device.acquireNextImage()).thenReturn(image)
        (field(reader, "mListener") as ImageReader.OnImageAvailableListener).onImageAvailable(device)
    }
}

/*
 * Tests drive a LeiaCameraManager under Robolectric and read its outcome from the listener, which
 * turns each callback into a short string on a blocking queue. Each step then polls that queue for
 * the next expected string, so the assertions also pin the order of callbacks. Device.setUp runs
 * before every test, and Device.frame and Device.photo are the calls after which frame and photo
 * events are expected. The recording test reaches the manager's private recorder by reflection and
 * inspects it through Robolectric's MediaRecorder shadow.
 */
package com.welterex.camera

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.MediaRecorder
import android.view.Surface
import com.welterex.rectification.PreviewRenderMode
import com.welterex.utils.CameraGeneralHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LeiaCameraManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Unbounded and blocking, so next() can wait for callbacks that arrive on other threads; an
     * event no test polls for stays queued and would be read by the next poll.
     */
    private val events = LinkedBlockingQueue<String>()
    /**
     * Holds the list from the latest onPhotosAvailable so a test can read pixels after it has seen
     * the "photos" event.
     */
    private var photos: List<Bitmap>? = null
    private val listener = object : LeiaCameraManager.LeiaCameraStateListener {
        override fun onCameraOpened(cameraType: LeiaCameraManager.CameraType) { events.add("opened $cameraType") }
        override fun onCameraPaused(cameraType: LeiaCameraManager.CameraType) { events.add("paused $cameraType") }
        override fun onCameraFirstFrameRendered(timestamp: Long) { events.add("first frame") }
        override fun onPhotosAvailable(photos: List<Bitmap>?, timestamp: Long, bytes: List<ByteArray>?) {
            this@LeiaCameraManagerTest.photos = photos
            // Kotlin writes a null list size as "null", so a callback with both lists null queues
            // "photos null null" and fails any size check.
            events.add("photos ${photos?.size} ${bytes?.size}")
        }
        override fun onPhotoCaptureFailed(failureCode: Int) { events.add("photo failed") }
    }

    /**
     * Returns null after 10 seconds without an event, so a missing callback fails the following
     * assertEquals instead of hanging the test.
     */
    private fun next() = events.poll(10, TimeUnit.SECONDS)

    private fun manager(type: LeiaCameraManager.CameraType) =
        LeiaCameraManager(context, type, Surface(SurfaceTexture(false)), listener).apply {
            updatePreviewConfiguration(LeiaCameraManager.PreviewConfiguration().apply {
                // REAR_STEREO previews in DUAL mode and every other camera type in MAIN.
                setPreviewRenderMode(if (type == LeiaCameraManager.CameraType.REAR_STEREO) PreviewRenderMode.DUAL else PreviewRenderMode.MAIN)
                setFaceDetection(true)
            })
        }

    @Before
    fun device() = Device.setUp()

    @Test
    fun openPauseReopenAndCloseTellTheStates() {
        val rear = manager(LeiaCameraManager.CameraType.REAR_STEREO)
        rear.openCamera()
        assertEquals("opened REAR_STEREO", next())
        Device.frame(rear)
        assertEquals("first frame", next())
        // A second frame queues nothing; the next poll expects the pause, so a repeated
        // first-frame callback would fail here.
        Device.frame(rear)
        rear.pauseCamera()
        assertEquals("paused REAR_STEREO", next())
        rear.openCamera()
        assertEquals("opened REAR_STEREO", next())
        rear.closeCamera()
        // closing tells nothing, and a closed manager takes no photo
        rear.takePhoto(LeiaCameraManager.PhotoTakingConfiguration())
        assertEquals("photo failed", next())
    }

    @Test
    fun photosComeRightViewFirstFromTheRearPairAndSingleFromTheFront() {
        val rear = manager(LeiaCameraManager.CameraType.REAR_STEREO)
        rear.openCamera()
        assertEquals("opened REAR_STEREO", next())
        rear.takePhoto(LeiaCameraManager.PhotoTakingConfiguration().apply { setIsHDR(true); setIsMFNR(true) })
        // a second request while the first is under way is refused
        rear.takePhoto(LeiaCameraManager.PhotoTakingConfiguration())
        // The refusal is polled before the photos because the first request completes only after
        // Device.photo is called.
        assertEquals("photo failed", next())
        Device.photo(rear, Color.RED, Color.BLUE)
        // Two bitmaps and two byte arrays come back for the rear pair; the front camera below
        // gives one of each.
        assertEquals("photos 2 2", next())
        // camera 0, the main camera, is the right view
        assertTrue(Color.red(photos!![0].getPixel(10, 10)) > 200)
        // The second bitmap is the blue view passed second to Device.photo.
        assertTrue(Color.blue(photos!![1].getPixel(10, 10)) > 200)
        rear.closeCamera()

        val front = manager(LeiaCameraManager.CameraType.FRONT_RGB)
        front.openCamera()
        assertEquals("opened FRONT_RGB", next())
        front.takePhoto(LeiaCameraManager.PhotoTakingConfiguration())
        Device.photo(front, Color.GREEN)
        assertEquals("photos 1 1", next())
        front.closeCamera()
    }

    @Test
    fun recordingGoesToAPathOrAUriWithTheRollOverLimit() {
        val rear = manager(LeiaCameraManager.CameraType.REAR_STEREO)
        rear.openCamera()
        assertEquals("opened REAR_STEREO", next())
        val file = File(context.cacheDir, "VID_1_3D.mp4")
        val infoListener = MediaRecorder.OnInfoListener { _, _, _ -> }
        rear.startRecording(LeiaCameraManager.RecordingConfiguration().apply {
            setStereoRecording(true)
            setOnInfoListener(infoListener)
        }.setRecordingFilePath(file.path))
        val recorder = shadowOf(recorderOf(rear))
        assertEquals(file.path, recorder.outputPath)
        // Stereo recording gives a 3840 video width; the URI recording below, which does not set
        // stereo, gives 1920.
        assertEquals(3840, recorder.videoWidth)
        // The roll-over limit must be set, positive and at most 4,000,000,000 bytes.
        assertTrue(recorder.maxFileSize in 1..4_000_000_000L)
        // An identity check: the recorder holds the very listener given, not a wrapper around it.
        assertTrue(recorder.infoListener === infoListener)
        Device.frame(rear)
        rear.stopRecording()
        try {
            rear.stopRecording()
            // This AssertionError is not caught by the IllegalStateException handler, so a second
            // stop that returns normally fails the test.
            throw AssertionError("stopping twice must throw")
        } catch (expected: IllegalStateException) {
        }

        // The file is created first so the URI names an existing file; a URI output reaches the
        // recorder as a file descriptor, not a path.
        val uri = android.net.Uri.fromFile(File(context.cacheDir, "VID_2.mp4").apply { createNewFile() })
        rear.startRecording(LeiaCameraManager.RecordingConfiguration().setRecordingFileURI(uri))
        assertNotNull(shadowOf(recorderOf(rear)).outputFileDescriptor)
        assertEquals(1920, shadowOf(recorderOf(rear)).videoWidth)
        rear.stopRecording()
        rear.closeCamera()
    }

    private fun recorderOf(manager: LeiaCameraManager) =
        LeiaCameraManager::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(manager) as MediaRecorder

    @Test
    @org.robolectric.annotation.Config(shadows = [com.welterex.androidsdk.video.glutils.ShadowUniformGLES20::class])
    fun previewSettingsFocusAndFrameGrabApplyToARunningCamera() {
        val rear = manager(LeiaCameraManager.CameraType.REAR_STEREO)
        rear.openCamera()
        assertEquals("opened REAR_STEREO", next())
        val configuration = LeiaCameraManager.PreviewConfiguration()
        // Flash modes 0 to 3 are each applied to the open camera; none may queue an event, since
        // the next poll expects the EIS reopening.
        for (flash in 0..3) {
            configuration.setFlashMode(flash)
            rear.updatePreviewConfiguration(configuration)
        }
        // EIS rebuilds the stream through the stabiliser, whose configuration is put in place
        configuration.setEISOn(true)
        rear.updatePreviewConfiguration(configuration)
        assertEquals("opened REAR_STEREO", next())
        assertTrue(CameraGeneralHelper.getEISConfigFile(context).exists())
        // the stabilised preview samples the frame through a real transform
        com.welterex.androidsdk.video.glutils.ShadowUniformGLES20.matrices.clear()
        Device.frame(rear)
        assertEquals("first frame", next())
        val transform = com.welterex.androidsdk.video.glutils.ShadowUniformGLES20.matrices["uPostRectificationTransform"]!!
        // The matrix contents are the failure message; an all-zero transform fails.
        assertTrue(transform.contentToString(), transform.any { it != 0f })
        configuration.setEISOn(false)
        rear.updatePreviewConfiguration(configuration)
        // Turning EIS off reopens the stream as well and is announced as opened.
        assertEquals("opened REAR_STEREO", next())

        // Focus at (100, 50) with a null callback, then cancelled; the later poll expects the
        // first frame, so neither call may queue an event.
        rear.triggerManualFocus(100, 50, null)
        rear.cancelManualFocus()

        val grabbed = LinkedBlockingQueue<Bitmap>()
        rear.requestFrameAsBitmap { grabbed.add(it) }
        Device.frame(rear)
        val frame = grabbed.poll(10, TimeUnit.SECONDS)
        assertNotNull(frame)
        // After the EIS reopening, the next frame counts as a first frame again.
        assertEquals("first frame", next())
        rear.closeCamera()
    }
}

/*
 * Tests the ToF camera manager and the front stereo manager against the fake device that
 * Device.setUp builds before each test. rawFrame builds a packed ToF frame, and Device.deliver
 * pushes frames straight into each manager's image reader, found by reflection on private fields.
 * Every close is followed by reporting the session's capture queue empty and waiting for the depth
 * engine's static width to return to 0. The tests cover depth and brightness, frame-rate steps,
 * intrinsics and reopening; colour and ToF pairing with and without rectification; and a colour
 * preview that cannot start.
 */
package com.welterex.camera

import android.graphics.Bitmap
import android.graphics.Color
import android.media.ImageReader
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.util.Size
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import java.time.Duration
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The ToF sensor's raw frames (12-bit codes, two pixels in three bytes, 496-byte rows) show a wall
 * 2 m away and a square 0.5 m away; the module's calibration adds 12 mm to every code.
 */
@RunWith(RobolectricTestRunner::class)
class FrontDepthCamerasTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun rawFrame(): ByteBuffer {
        // 248 rows of 496 bytes each: 328 pixels at three bytes per pair need 492, so every row
        // ends with 4 unused bytes.
        val raw = ByteBuffer.allocateDirect(496 * 248)
        for (y in 0 until 248) for (x in 0 until 328 step 2) {
            // Codes are stored 12 below the true depth, so adding the calibration's 12 mm gives
            // 500 in the square (x 100..199, y 80..159) and 2000 on the wall.
            fun code(px: Int) = if (px in 100..199 && y in 80..159) 500 - 12 else 2000 - 12
            val a = code(x)
            val b = code(x + 1)
            // A pair starting at even x begins at byte y × 496 + x / 2 × 3; for x 150, y 120 that
            // is 59520 + 225 = 59745.
            val at = y * 496 + x / 2 * 3
            // Byte 0 takes a's low 8 bits, byte 1 takes a's top 4 bits low and b's low 4 bits
            // high, and byte 2 takes b's top 8 bits; toByte keeps only the low 8 bits of each.
            raw.put(at, a.toByte())
            raw.put(at + 1, ((a shr 8) or (b shl 4)).toByte())
            raw.put(at + 2, (b shr 4).toByte())
        }
        return raw
    }

    /**
     * Looks only at the owner's own class, not its superclasses, and returns the private field's
     * current value.
     */
    private fun readerOf(owner: Any, name: String) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    @Before
    fun device() = Device.setUp()

    @Test
    fun tofCameraStreamsIrAndDepthWithItsFrameRatesAndIntrinsics() {
        val frames = LinkedBlockingQueue<List<Any>>()
        val opened = LinkedBlockingQueue<Boolean>()
        val tof = TofCameraManager(context, object : TofCameraManager.TofCameraStateListener {
            override fun onTofCameraOpened() { opened.add(true) }
            override fun onTofCameraClosed() {}
            override fun onTofImageAvailable(irBitmap: Bitmap, depthBitmap: Bitmap, irBuffer: ByteBuffer, depthBuffer: ByteBuffer, timeStamp: Long) {
                frames.add(listOf(irBitmap.copy(Bitmap.Config.ARGB_8888, false), depthBitmap.copy(Bitmap.Config.ARGB_8888, false), irBuffer, depthBuffer))
            }
        })
        tof.openCamera()
        assertEquals(true, opened.poll(10, TimeUnit.SECONDS))

        Device.deliver(readerOf(tof, "mImageReader") as ImageReader, rawFrame(), 5000L)
        // The listener's four values come back in order as IR bitmap, depth bitmap, IR buffer and
        // depth buffer.
        val (ir, depth, irBuffer, depthBuffer) = frames.poll(10, TimeUnit.SECONDS)!!
        // Pixel (150, 120) is on the square and (20, 20) on the wall.
        assertEquals(500, TofCameraManager.getDepthInMm(depthBuffer as ByteBuffer, 150, 120))
        assertEquals(2000, TofCameraManager.getDepthInMm(depthBuffer, 20, 20))
        // nearer is brighter, in depth and in IR, the IR buffer's codes too (read as in the depth buffer)
        assertTrue(Color.red((depth as Bitmap).getPixel(150, 120)) > Color.red(depth.getPixel(20, 20)))
        assertTrue(Color.red((ir as Bitmap).getPixel(150, 120)) > Color.red(ir.getPixel(20, 20)))
        assertTrue(TofCameraManager.getDepthInMm(irBuffer as ByteBuffer, 150, 120) > TofCameraManager.getDepthInMm(irBuffer, 20, 20))

        // Seven calls step through the rates 3 to 30 in this order.
        assertEquals(listOf(3, 5, 10, 15, 20, 25, 30), (1..7).map { tof.changeFrameRate() })
        val intrinsics = TofCameraManager.getIntrinsicParams()
        // The checks read the intrinsics as a row-major 3×3 matrix. Index 0 is the focal length:
        // 164, half the 328-pixel width, over tan 36.5°. Index 2 is the centre column, 164, and
        // index 8 is the 1 in the corner.
        assertEquals(164f / Math.tan(Math.toRadians(36.5)).toFloat(), intrinsics[0], 0.01f)
        assertEquals(164f, intrinsics[2], 0f)
        assertEquals(1f, intrinsics[8], 0f)
        // the user's close takes effect when the camera has taken the queued capture
        tof.closeCamera()
        // Calling the session's onCaptureQueueEmpty completes the close requested above.
        Device.queueEmpty(readerOf(tof, "mSession")!!)
        awaitDepthEngineEnd()

        // opened again after the user closed it, it streams again
        tof.openCamera()
        assertEquals(true, opened.poll(10, TimeUnit.SECONDS))
        Device.deliver(readerOf(tof, "mImageReader") as ImageReader, rawFrame(), 6000L)
        assertEquals(500, TofCameraManager.getDepthInMm(frames.poll(10, TimeUnit.SECONDS)!![3] as ByteBuffer, 150, 120))
        tof.closeCamera()
        Device.queueEmpty(readerOf(tof, "mSession")!!)
        awaitDepthEngineEnd()
    }

    /** The depth engine ends once the ToF camera has closed; the next camera starts it anew. */
    private fun awaitDepthEngineEnd() {
        // The engine's static width is read by reflection; the loop waits up to 10 s for it to
        // reach 0, and does not fail if it never does.
        val engine = com.thundersoft.TSJniUtil::class.java.getDeclaredField("width").apply { isAccessible = true }
        val closed = System.currentTimeMillis() + 10_000
        while (engine.getInt(null) != 0 && System.currentTimeMillis() < closed) Thread.sleep(20)
    }

    @Test
    fun frontStereoPairsTheColourFrameWithTheToFFrameRectifiedOrNot() {
        // The same chain runs unrectified first, then rectified, each with a fresh manager.
        for (rectify in listOf(false, true)) {
            val pairs = LinkedBlockingQueue<List<Bitmap>>()
            val front = FrontBitmapStereoCameraManager(context, Size(320, 240), object : FrontBitmapStereoCameraManager.OnFrontStereoImageAvailableListener {
                override fun onFrontStereoBitmapAvailable(rgb: Bitmap, ir: Bitmap, depth: Bitmap, irBuffer: ByteBuffer?, depthBuffer: ByteBuffer?, timestamp: Long) {
                    pairs.add(listOf(rgb, ir, depth))
                }
                override fun onFrontStereoCameraError(e: Exception) = throw AssertionError(e)
            })
            front.setShouldRectify(rectify)
            front.openCamera()
            val jpeg = ByteArrayOutputStream().also {
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 95, it)
            }.toByteArray()
            val rgbCamera = readerOf(front, "mRgbCameraManager")!!
            // A red 320×240 JPEG reaches the colour camera; the ToF frame below gets a timestamp
            // 10 000 later, so the two are paired.
            Device.deliver(readerOf(rgbCamera, "mImageReader") as ImageReader, ByteBuffer.wrap(jpeg), 1_000_000L)
            // The pause gives the colour frame time to be handled before the ToF camera is
            // awaited.
            Thread.sleep(300)
            val tof = readerOf(front, "mTofCameraManager")!!
            val deadline = System.currentTimeMillis() + 10_000
            while (readerOf(tof, "isCameraOpen") != true && System.currentTimeMillis() < deadline) {
                // the ToF camera opens 200 ms after the colour camera, on the main thread
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
                Thread.sleep(20)
            }
            Device.deliver(readerOf(tof, "mImageReader") as ImageReader, rawFrame(), 1_010_000L)
            val (rgb, ir, depth) = pairs.poll(10, TimeUnit.SECONDS)!!
            // The centre must still read red above 200 after JPEG encoding.
            assertTrue(Color.red(rgb.getPixel(rgb.width / 2, rgb.height / 2)) > 200)
            if (rectify) {
                // rectified to the colour camera's size
                assertEquals(320, ir.width)
                assertEquals(320, depth.width)
            } else {
                // Unrectified, the IR bitmap keeps the sensor's 328-pixel width.
                assertEquals(328, ir.width)
                // the depth map loses its last 8 rows and columns
                assertEquals(320, depth.width)
            }
            front.closeCamera()
            // Idling 600 ms runs the main-thread work that the close queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            awaitDepthEngineEnd()
        }
    }

    /** The colour camera's session is closed under it before its preview starts. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    class ShadowClosedSession : ShadowCameraCaptureSessionImpl() {
        @Implementation
        override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int =
            throw IllegalStateException("Session has been closed; further changes are illegal.")
    }

    @Test
    @Config(shadows = [ShadowClosedSession::class])
    fun frontStereoTellsItsCallerWhenTheColourPreviewCannotStart() {
        val errors = LinkedBlockingQueue<Exception>()
        val front = FrontBitmapStereoCameraManager(context, Size(320, 240), object : FrontBitmapStereoCameraManager.OnFrontStereoImageAvailableListener {
            override fun onFrontStereoBitmapAvailable(rgb: Bitmap, ir: Bitmap, depth: Bitmap, irBuffer: ByteBuffer?, depthBuffer: ByteBuffer?, timestamp: Long) {}
            override fun onFrontStereoCameraError(e: Exception) { errors.add(e) }
        })
        front.openCamera()
        // The listener's error callback must receive the IllegalStateException thrown by the
        // shadow within 10 s.
        assertTrue(errors.poll(10, TimeUnit.SECONDS) is IllegalStateException)
        // the ToF camera, opened 200 ms after the colour one, closes with it
        val tof = readerOf(front, "mTofCameraManager")!!
        val deadline = System.currentTimeMillis() + 10_000
        // The loop waits until the ToF session exists, since queueEmpty below needs it to finish
        // the close.
        while (readerOf(tof, "mSession") == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(20)
        }
        front.closeCamera()
        Device.queueEmpty(readerOf(tof, "mSession")!!)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        awaitDepthEngineEnd()
    }
}

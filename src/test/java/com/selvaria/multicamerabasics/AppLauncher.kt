package com.selvaria.multicamerabasics

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.View
import com.selvaria.multicamerabasics.ui.main.MainActivity
import com.selvaria.depthview.DepthView
import com.welterex.camera.Device
import com.welterex.camera.LeiaCameraManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * Starts the app in its host, Robolectric, on a device (the tablet, model LPD-10W, with its six
 * cameras, the permissions granted and its calibration in place), runs MainActivity until the
 * camera screen shows, and writes a picture of the window to target/app-window.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AppLauncher {

    @Test
    fun startsOnTheCameraScreen() {
        Device.setUp()
        Device.calibrate()
        Device.storage()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        // the window system gives the 3D view its surface; the 3D preview then opens the rear pair
        val depthView = activity.findViewById<DepthView>(R.id.depthView)!!
        depthView.onSurfaceTextureAvailable(SurfaceTexture(false), 1280, 800)
        val camera = waitFor { cameraOf(activity) }
        waitFor { if (isOpen(camera)) true else null }
        Device.frame(camera)
        // the controls are enabled half a second after the first frame
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (activity.findViewById<View>(R.id.landscapeview)!!.findViewById<View>(R.id.captureImageButton)!!.isEnabled) true else null
        }

        val window = activity.window.decorView
        window.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        window.layout(0, 0, 1280, 800)
        val picture = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        File("target/app-window.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // the landscape controls show, with the white shutter at the right edge
        val shutter = activity.findViewById<View>(R.id.landscapeview)!!.findViewById<View>(R.id.captureImageButton)!!
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.landscapeview)!!.visibility)
        val location = IntArray(2).also { shutter.getLocationInWindow(it) }
        assertTrue(location[0] > 1000)
        // the enabled shutter: a white disc with its word in black
        val pixels = (0 until shutter.width).flatMap { x -> (0 until shutter.height).map { y -> picture.getPixel(location[0] + x, location[1] + y) } }
        assertTrue(pixels.count { Color.red(it) < 60 } > 50)
        assertTrue(pixels.count { Color.red(it) > 240 && Color.blue(it) > 240 } > 1000)
    }

    private fun <T> waitFor(probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun cameraOf(activity: MainActivity): LeiaCameraManager? {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.leia_camera_fragment)!!
        return fragment.javaClass.getDeclaredField("leiaCameraManager").apply { isAccessible = true }.get(fragment) as LeiaCameraManager?
    }

    private fun isOpen(camera: LeiaCameraManager) =
        LeiaCameraManager::class.java.getDeclaredField("running").apply { isAccessible = true }.getBoolean(camera)
}

package com.selvaria.multicamerabasics

import android.Manifest
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.View
import com.selvaria.depthview.DepthView
import com.selvaria.multicamerabasics.ui.main.MainActivity
import com.welterex.camera.Device
import com.welterex.camera.LeiaCameraManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Runs MainActivity on the device until its camera screen shows, the rear 3D preview running. */
object CameraScreen {
    private var started: ActivityController<MainActivity>? = null

    /** Without calibration, the app reads the cameras' calibration, which calibrate answers. */
    fun start(intent: Intent? = null, calibrate: (() -> Unit)? = null): ActivityController<MainActivity> {
        Device.setUp()
        if (calibrate == null) Device.calibrate()
        Device.storage()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
        started = controller
        calibrate?.invoke()
        val activity = controller.get()
        // the window system gives the 3D view its surface; the 3D preview then opens the rear pair
        waitFor { activity.findViewById<DepthView>(R.id.depthView) }.onSurfaceTextureAvailable(SurfaceTexture(false), 1280, 800)
        showFirstFrame(activity)
        return controller
    }

    /**
     * Leaves the app as a user does, so that its camera thread ends within the test: work it still has
     * would otherwise meet the next test's fresh device.
     */
    fun leave() {
        val controller = started ?: return
        started = null
        if (controller.get().lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) controller.pause()
    }

    /** Waits for the camera to open, delivers its first frame and waits for the controls. */
    fun showFirstFrame(activity: MainActivity) {
        val camera = waitFor { cameraOf(activity)?.takeIf { isOpen(it) } }
        Device.frame(camera)
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (shutter(activity).isEnabled) true else null
        }
    }

    /**
     * After a switch of preview: the blur takes the old camera's last frame, then the window system
     * gives the new TextureView its surface and its camera shows. Returns the old camera.
     */
    fun reopenIn(activity: MainActivity, textureViewId: Int): LeiaCameraManager {
        val old = cameraOf(activity)!!
        Device.frame(old)
        val view = activity.findViewById<TextureView>(textureViewId)!!
        waitFor { view.surfaceTextureListener }.onSurfaceTextureAvailable(SurfaceTexture(false), 1280, 800)
        showFirstFrame(activity)
        return old
    }

    fun shutter(activity: MainActivity): View = controls(activity).findViewById(R.id.captureImageButton)!!

    fun controls(activity: MainActivity): View = activity.findViewById(R.id.landscapeview)!!

    fun <T> waitFor(probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    fun cameraOf(activity: MainActivity): LeiaCameraManager? {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.leia_camera_fragment)!!
        return fragment.javaClass.getDeclaredField("leiaCameraManager").apply { isAccessible = true }.get(fragment) as LeiaCameraManager?
    }

    private fun isOpen(camera: LeiaCameraManager) =
        LeiaCameraManager::class.java.getDeclaredField("running").apply { isAccessible = true }.getBoolean(camera)
}

/*
 * Robolectric tests for the depth view and its renderer. The first inflates the camera layout,
 * gives the view a surface, polls the main looper until the GL thread hands out its input texture,
 * switches the backlight both ways and tears the surface down, all inside
 * Device.failOnThreadErrors. The second drives a renderer directly for three model and orientation
 * pairs, drawing every backlight, layout and scale type and checking the detected panel
 * configuration. The third checks the render-space numbers of each ScaleType and that a rotated
 * image matrix is refused.
 */
package com.selvaria.depthview

import android.app.Activity
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.os.Looper
import com.selvaria.android.lights.LeiaDisplayManager.BacklightMode
import com.selvaria.android.lights.LeiaSDK
import com.selvaria.multicamerabasics.R
import com.welterex.camera.Device
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class DepthViewTest {

    @Test
    fun inflatedViewHandsOutItsInputAndRedrawsOnBacklightChanges() {
        Device.failOnThreadErrors {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            activity.setContentView(R.layout.fragment_leia_camera)
            val depthView = activity.findViewById<DepthView>(R.id.depthView)!!
            val input = AtomicReference<SurfaceTexture>()
            // The callback is registered before any surface exists; the texture arrives later,
            // possibly on the GL thread, hence the AtomicReference.
            depthView.getInputSurfaceTexture { input.set(it) }

            // the window's surface arrives: the view's GL thread starts and builds its renderer
            depthView.onSurfaceTextureAvailable(SurfaceTexture(false), 1280, 800)
            // The hand-off may be posted to the main looper, so each pass idles it; after 10
            // seconds a still-null input fails the is check below.
            val deadline = System.currentTimeMillis() + 10_000
            while (input.get() == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertTrue(input.get() is MeasuringSurfaceTexture)

            val display = LeiaSDK.getDisplayManager(activity)
            // Going to 3D and back to 2D makes the view redraw twice; the 200 ms sleep gives the
            // GL thread time to handle both before the surface is destroyed.
            display.requestBacklightMode(BacklightMode.MODE_3D)
            display.requestBacklightMode(BacklightMode.MODE_2D)
            Thread.sleep(200)
            depthView.onSurfaceTextureDestroyed(SurfaceTexture(false))
        }
    }

    @Test
    fun rendererDrawsEveryPanelLayoutAndScaleType() {
        val context = RuntimeEnvironment.getApplication()
        val panels = mutableListOf<DisplayConfig>()
        // The expected panels at the end follow these pairs: LPD-10W landscape gives 8x1
        // landscape, LPD-10W portrait gives 8x1 portrait, any other model gives 4x4.
        for ((model, qualifiers) in listOf("LPD-10W" to "land", "LPD-10W" to "port", "other" to "land")) {
            ShadowBuild.setModel(model)
            RuntimeEnvironment.setQualifiers(qualifiers)
            panels.add(DisplayConfig.getDisplayType(context))
            val renderer = DepthViewRenderer(context)
            val input = AtomicReference<SurfaceTexture>()
            renderer.getInputSurfaceTexture { input.set(it) }
            // The GL callbacks are called straight on the test thread with null GL arguments;
            // idling the looper afterwards lets the input-texture callback run.
            renderer.onSurfaceCreated(null, null)
            renderer.onSurfaceChanged(null, 1280, 800)
            shadowOf(Looper.getMainLooper()).idle()
            assertNotNull(input.get())
            input.get().setDefaultBufferSize(640, 400)
            for (backlight in BacklightMode.values()) {
                LeiaSDK.getDisplayManager(context).requestBacklightMode(backlight)
                for (layout in DepthView.ViewLayout.values()) {
                    renderer.setViewLayout(layout)
                    for (scaleType in ScaleType.values()) {
                        renderer.setScaleType(scaleType)
                        renderer.setImageMatrix(Matrix().apply { setScale(0.5f, 0.5f) })
                        // Every combination of backlight, layout and scale type must report a
                        // drawn frame.
                        assertTrue(renderer.onDrawFrame(null))
                    }
                }
            }
            renderer.onSurfaceDestroyed()
        }
        assertEquals(listOf(DisplayConfig.DISPLAY_8x1_LANDSCAPE, DisplayConfig.DISPLAY_8x1_PORTRAIT, DisplayConfig.DISPLAY_4x4), panels)
    }

    @Test
    fun scaleTypesPlaceTheInputOnTheSurface() {
        // Surface 1280x800 has aspect 1.6 and input 640x200 has aspect 3.2, so the input is twice
        // as wide, relative to its height, as the surface.
        fun render(scaleType: ScaleType) =
            ScaleType.convertToRenderSpace(scaleType.getMatrixScreenSpace(1280, 800, 640, 200), 1280, 800, 640, 200)
        // a wide input fits the width, centred, or covers the height
        val fit = render(ScaleType.FIT_CENTER)
        // Entries 0, 5, 12 and 13 hold the x scale, y scale, x offset and y offset; fitting the
        // width leaves a height of 1.6 / 3.2 = 0.5, centred with no offset.
        assertArrayEquals(floatArrayOf(1f, 0.5f, 0f, 0f), floatArrayOf(fit[0], fit[5], fit[12], fit[13]), 1e-6f)
        val crop = render(ScaleType.CROP_FILL)
        // Covering the height gives a width of 3.2 / 1.6 = 2, spilling equally past both sides.
        assertArrayEquals(floatArrayOf(2f, 1f, 0f, 0f), floatArrayOf(crop[0], crop[5], crop[12], crop[13]), 1e-6f)
        val fill = render(ScaleType.FILL)
        assertArrayEquals(floatArrayOf(1f, 1f, 0f, 0f), floatArrayOf(fill[0], fill[5], fill[12], fill[13]), 1e-6f)
        // a matrix that moves the input to the top left quarter
        val quarter = ScaleType.convertToRenderSpace(Matrix().apply { setScale(1f, 2f) }, 1280, 800, 640, 200)
        // Scaling by (1, 2) makes the input 640x400, half the surface each way, from the top-left
        // corner, so its centre sits at -0.5 in x and +0.5 in y, where y points up.
        assertArrayEquals(floatArrayOf(0.5f, 0.5f, -0.5f, 0.5f), floatArrayOf(quarter[0], quarter[5], quarter[12], quarter[13]), 1e-6f)
        // no matrix yet: the whole surface
        assertEquals(1f, ScaleType.convertToRenderSpace(null, 1280, 800, 640, 200)[0], 0f)

        val renderer = DepthViewRenderer(RuntimeEnvironment.getApplication())
        renderer.setScaleType(ScaleType.MATRIX)
        try {
            // Only an IllegalStateException passes; no exception, or any other, fails the test.
            renderer.setImageMatrix(Matrix().apply { setRotate(30f) })
            throw AssertionError("a rotation must be refused")
        } catch (expected: IllegalStateException) {
        }
    }
}

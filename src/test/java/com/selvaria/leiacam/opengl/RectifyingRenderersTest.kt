/*
 * Builds each GL renderer of the preview, capture and effect paths under Robolectric and drives it
 * through its public calls, so that each program, uniform and resource lookup runs although no
 * pixel is checked. Each test builds its renderer on its own SurfaceTexture-backed output. It then
 * draws, changes one setting (crop, render mode, convergence or bitmap) and draws again, because a
 * setting can take the code down another path. Before each test the device model is set, and only
 * the depth-of-field test asserts a result.
 */
package com.selvaria.leiacam.opengl

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.selvaria.multicamerabasics.ui.main.TransitionSurfaceRenderer
import com.welterex.dof.DofProcessor
import com.welterex.rectification.PreviewRenderMode
import com.welterex.rectification.renders.SBSSplitRender
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

/**
 * Robolectric's GL runs the calls and draws nothing: these run each renderer's programs, uniforms
 * and frames through the code, where a failed GL check or a missing resource throws.
 */
@RunWith(RobolectricTestRunner::class)
class RectifyingRenderersTest {
    /**
     * Every renderer and the DOF processor in these tests is built from this application context.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Each call makes a new output Surface over a new SurfaceTexture, so no two renderers share a
     * target.
     */
    private fun output() = Surface(SurfaceTexture(false))

    /**
     * Runs before each test and sets Build.MODEL through the shadow, so every renderer sees this
     * model.
     */
    @Before
    fun rearDevice() = ShadowBuild.setModel("LPD-10W")

    @Test
    fun singleViewRendererDrawsTheCameraFrame() {
        // The frame is drawn once before and once after cropping to the EIS size is turned on, so
        // the draw runs both with and without the crop.
        val renderer = SingleViewRenderer(context, output(), SurfaceTexture(false), true, false, false)
        renderer.drawFrame()
        renderer.setShouldCropAsEisSize(true)
        renderer.drawFrame()
    }

    @Test
    fun rearStereoRendererDrawsEachMode() {
        // Two camera SurfaceTextures feed one output.
        val renderer = TwoViewRearStereoRenderer(context, output(), SurfaceTexture(false), SurfaceTexture(false), true)
        // Every PreviewRenderMode value is set in turn, each with a convergence and a draw, so a
        // mode added to the enum is covered here too.
        for (mode in PreviewRenderMode.values()) {
            renderer.setRenderMode(mode)
            renderer.setConvergence(0.02f)
            renderer.drawFrame()
        }
    }

    @Test
    fun frontStereoRendererDrawsBitmapBesideTheCamera() {
        // The first draw runs before any bitmap texture is uploaded and the second runs after it,
        // so both states are drawn.
        val renderer = TwoViewFrontStereoRenderer(context, output(), SurfaceTexture(false), true, true)
        renderer.drawFrame()
        val bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)
        // The same 32x24 bitmap is passed as both arguments.
        renderer.updateBitmapTexture(bitmap, bitmap)
        renderer.drawFrame()
    }

    @Test
    fun sideBySideSplitRendersEverySide() {
        val input = SurfaceTexture(false)
        // The split renderer gets a Handler on the main looper.
        val split = SBSSplitRender(context, input, output(), Handler(Looper.getMainLooper()))
        // selectSideToBeRendered is called for every mode, with no draw between the calls.
        for (mode in PreviewRenderMode.values()) split.selectSideToBeRendered(mode)
        // a restarted preview lets the old renderer go
        split.release()
    }

    @Test
    fun transitionAnimationBlursTheGivenFrame() {
        // The renderer is called directly at the 2560x1600 size, so the GL10 arguments below are
        // null.
        val renderer = TransitionSurfaceRenderer(context, 2560, 1600)
        renderer.onSurfaceChanged(null, 2560, 1600)
        // One frame is drawn before any bitmap is given and three after updateBitmap, so several
        // animation frames run with the bitmap in place.
        renderer.onDrawFrame(null)
        renderer.updateBitmap(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
        repeat(3) { renderer.onDrawFrame(null) }
    }

    @Test
    fun depthOfFieldGivesTheMainImageBackWhenNothingIsDrawn() {
        val main = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val mask = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        // The processor is built at the bitmaps' 40x30 size.
        val processor = DofProcessor(context, 40, 30)
        // Robolectric reads back a blank surface, which the processor rejects ten times
        assertSame(main, processor.process(main, mask, 1f, 0f, 1f))
        // release runs only after process has returned the main bitmap.
        processor.release()
    }
}

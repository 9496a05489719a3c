/*
 * Exercises the side-by-side stereo chain. A surface renderer hands out its input texture, reports
 * a disparity confidence once its network has run, and switches render modes. The disparity
 * network is run on two synthetic views, and the JNI helpers are checked on bitmaps whose results
 * can be worked out by hand. view() supplies the synthetic pictures: seeded noise with a brighter
 * square, so every run sees the same pixels.
 */
package com.welterex.androidsdk.video.sbs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.view.Surface
import com.qualcomm.qti.snpe.NeuralNetwork
import com.welterex.androidsdk.video.JniUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class StereoPreviewChainTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Noise, with a bright square at squareX: a view of a near square before a far wall. */
    private fun view(width: Int, height: Int, squareX: Int): Bitmap {
        // Fixed seeds give every call the same noise, so two views of one size differ only where
        // the square sits.
        val random = Random(3)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (y in 0 until height) for (x in 0 until width) {
            // The wall stays at 0..109 and the square at 150..249, so any square pixel is brighter
            // than any wall pixel.
            val n = random.nextInt(110)
            bitmap.setPixel(x, y, Color.rgb(n, n, n))
        }
        val square = Random(5)
        for (y in height / 3 until height * 2 / 3) for (x in 0 until width / 5) {
            val n = 150 + square.nextInt(100)
            // The square is width/5 wide, so squareX must leave room for it: for 224 pixels it is
            // 44 wide, and squareX 100 ends at 143.
            bitmap.setPixel(squareX + x, y, Color.rgb(n, n, n))
        }
        return bitmap
    }

    @Test
    fun rendererHandsOutItsInputAndReportsDisparityForEveryMode() {
        val ready = CountDownLatch(1)
        val analysed = CountDownLatch(1)
        val texture = AtomicReference<SurfaceTexture>()
        val confidence = AtomicReference<Float>()
        val renderer = SbsVideoSurfaceRenderer(context, Surface(SurfaceTexture(false)), TextureShape.LANDSCAPE,
            { texture.set(it); ready.countDown() },
            { _, c -> confidence.set(c); analysed.countDown() })
        assertTrue(ready.await(10, TimeUnit.SECONDS))
        assertNotNull(texture.get())

        renderer.setGain(1.0f)
        renderer.convergence = 0.05f
        // the network loads in the background: frames go on until it has reported once
        val deadline = System.currentTimeMillis() + 30_000
        while (analysed.count > 0 && System.currentTimeMillis() < deadline) {
            renderer.requestRender()
            Thread.sleep(50)
        }
        assertEquals(0, analysed.count)
        // The confidence reported by the second callback must fall between 0.2 and 1.
        assertTrue(confidence.get() in 0.2f..1f)

        for (mode in RenderMode.values()) {
            renderer.setRenderMode(mode)
            // The pause gives the renderer time to take the mode before the getter is checked.
            Thread.sleep(100)
            assertEquals(mode, renderer.renderMode)
        }
        renderer.release()
        // released at once, before its thread first waits, a renderer's thread ends all the same
        com.welterex.camera.Device.threadsEnd("go4v_renderer") {
            SbsVideoSurfaceRenderer(context, Surface(SurfaceTexture(false)), TextureShape.LANDSCAPE) {}.release()
        }
    }

    @Test
    fun videoNetworkFindsTheNearSquare() {
        val model = SbsSNPEModelTf8(context, SbsModelDef.DISPARITY_NN_c075ccc_LANDSCAPE, NeuralNetwork.Runtime.GPU)
        val out = Bitmap.createBitmap(224, 128, Bitmap.Config.ARGB_8888)
        // The square sits at 100 in the left view and at 88 in the right, 12 pixels apart. The
        // point (120, 64) lies on it (rows 42..84), and (30, 20) lies on the wall. The square's
        // value must come out at least 5 below the wall's.
        model.execute(view(224, 128, 100), view(224, 128, 88), out)
        val square = Color.red(out.getPixel(120, 64))
        val wall = Color.red(out.getPixel(30, 20))
        assertTrue("square $square, wall $wall", square < wall - 4)
    }

    @Test
    fun disparityMapToolsComputeFromTheirBitmaps() {
        // the right view holds the picture 16 of 160 pixels further left: a tenth of the width
        val left = view(160, 90, 60)
        // Each output pixel copies the one 16 to its right, clamped at column 159, so the last 16
        // columns repeat the edge.
        val right = Bitmap.createBitmap(left, 0, 0, 160, 90).let { shifted ->
            Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).also { out ->
                for (y in 0 until 90) for (x in 0 until 160) out.setPixel(x, y, shifted.getPixel(minOf(159, x + 16), y))
            }
        }
        // 16 / 160 = 0.1, allowed to be off by 0.013.
        assertEquals(0.1f, JniUtils.calculateReconvergence(left, right), 0.013f)

        fun grey(value: Int) = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(value, value, value)) }
        val map = grey(178)
        // Both expectations fit grey levels read as offsets from 128: (178 − 128) × 0.4 = 20 gives
        // 148, and adding 138's offset of 10 gives 158.
        JniUtils.decayDisparityMap(map, 0.4f)
        assertEquals(148, Color.red(map.getPixel(1, 1)))
        JniUtils.addDisparityMaps(map, grey(138))
        assertEquals(158, Color.red(map.getPixel(1, 1)))
        val halves = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        for (x in 0 until 4) for (y in 0 until 4) halves.setPixel(x, y, if (x < 2) Color.rgb(100, 100, 100) else Color.rgb(140, 140, 140))
        // Half the pixels are 100 and half 140, so the mean is 120 and every pixel lies 20 from
        // it: the deviation is 20.
        assertEquals(20f, JniUtils.calculateStdDeviation(halves), 1e-3f)
        val compressed = grey(250)
        JniUtils.applySigmoidCompression(compressed)
        assertTrue(Color.red(compressed.getPixel(0, 0)) in 240..255)

        val ssim = FloatArray(1)
        JniUtils.getMSSIM(left, left, ssim)
        // A view compared with itself scores 1; against the shifted copy the score must drop below
        // 0.5.
        assertEquals(1f, ssim[0], 1e-4f)
        JniUtils.getMSSIM(left, right, ssim)
        assertTrue(ssim[0] < 0.5f)
    }
}

package com.welterex.androidsdk.sbs

import android.graphics.Bitmap
import android.graphics.Color
import com.welterex.androidsdk.lib2dto3d.SingleImageDisparityEstimator
import com.welterex.androidsdk.photoformat.DisparitySource
import com.welterex.androidsdk.photoformat.MultiviewImage
import com.welterex.androidsdk.photoformat.ViewPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Random

/**
 * A stereo pair made here: a noisy far background and a bright square 12 pixels (of 160) further
 * left in the right view, so the square is near and the background at zero disparity.
 */
@RunWith(RobolectricTestRunner::class)
class DisparityAndSynthesisTest {
    private val context = RuntimeEnvironment.getApplication()
    private val width = 160
    private val height = 90

    private fun view(squareX: Int): Bitmap {
        val random = Random(7)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (y in 0 until height) for (x in 0 until width) {
            val n = random.nextInt(120)
            bitmap.setPixel(x, y, Color.rgb(n, n / 2, 60))
        }
        val squareRandom = Random(9)
        for (y in 30 until 60) for (x in 0 until 30) {
            val n = 150 + squareRandom.nextInt(100)
            bitmap.setPixel(squareX + x, y, Color.rgb(n, n, 255))
        }
        return bitmap
    }

    private fun pair() = MultiviewImage().apply {
        viewPoints.add(ViewPoint(view(70), null, 0f, 0f))
        viewPoints.add(ViewPoint(view(58), null, 1f, 0f))
    }

    private fun grey(bitmap: Bitmap, fx: Float, fy: Float) = Color.red(bitmap.getPixel((bitmap.width * fx).toInt(), (bitmap.height * fy).toInt()))

    /** The square (near) must come out brighter than the background in the map of the left view. */
    private fun assertSquareIsNear(disparity: Bitmap) {
        val square = grey(disparity, 85f / width, 0.5f)
        val background = grey(disparity, 20f / width, 0.2f)
        assertTrue("square $square, background $background", square > background + 4)
    }

    @Test
    fun neuralAndClassicStereoGiveDisparityGainAndConvergence() {
        val synthesizer = MultiviewSynthesizer2.createMultiviewSynthesizer(context)
        val neural = synthesizer.populateDisparityMaps(pair())
        assertEquals(DisparitySource.NEURAL_STEREO, neural.disparitySource)
        assertSquareIsNear(neural.viewPoints[0].disparity)
        assertNotNull(neural.gain)
        assertTrue(neural.convergence!! > 0f)

        synthesizer.setUsingNeuralDisparity(false)
        val classic = synthesizer.populateDisparityMaps(pair())
        assertEquals(DisparitySource.LEIA_STEREO, classic.disparitySource)
        assertSquareIsNear(classic.viewPoints[0].disparity)
        assertNotNull(classic.viewPoints[1].disparity)
        assertTrue(classic.gain!! > 0f)

        // an image that has all it needs is left as it is
        assertTrue(synthesizer.populateDisparityMaps(classic) === classic)
    }

    @Test
    fun stereoEstimatorFindsTheNearSquareInBothViews() {
        val (left, right) = StereoDisparityEstimator(context).estimateDisparity(view(70), view(58)).let { it.first to it.second }
        assertEquals(640, left.width)
        assertSquareIsNear(left)
        // in the right view the square sits 12 pixels further left
        assertTrue(grey(right, 73f / width, 0.5f) > grey(right, 20f / width, 0.2f) + 4)
    }

    @Test
    fun singleImageGetsMonoDepthAndThenDisparity() {
        val image = view(70)
        val mono = SingleImageDisparityEstimator(context).createMonoImageWithDepth(image)!!
        val depth = mono.viewPoints[0].monoDisparity
        assertEquals(width, depth.width)
        assertEquals(DisparitySource.NEURAL_2DTO3D, mono.disparitySource)
        // the bright square reads nearer than the dark background beside it
        assertTrue(grey(depth, 85f / width, 0.5f) > grey(depth, 20f / width, 0.5f))
        assertNull(SingleImageDisparityEstimator(context).createMonoImageWithDepth(Bitmap.createBitmap(40, 5, Bitmap.Config.ARGB_8888)))

        val single = MultiviewImage().apply { viewPoints.add(ViewPoint(image, null, 0f, 0f)) }
        val populated = MultiviewSynthesizer2.createMultiviewSynthesizer(context).populateDisparityMaps(single)
        assertNotNull(populated.viewPoints[0].monoDisparity)
        assertSquareIsNear(populated.viewPoints[0].disparity)
        assertNotNull(populated.gain)
    }

    /** x of the square's middle in a view: the mean x of its bright blue-white pixels on row 45. */
    private fun squareCentre(bitmap: Bitmap): Float {
        val xs = (0 until bitmap.width).filter { Color.red(bitmap.getPixel(it, 45)) > 140 && Color.blue(bitmap.getPixel(it, 45)) > 200 }
        return xs.average().toFloat()
    }

    @Test
    fun viewsAreSynthesisedBetweenTheCamerasAndTiled() {
        val synthesizer = MultiviewSynthesizer2.createMultiviewSynthesizer(context)
        val four = synthesizer.synthesizeFourViews(pair())
        assertEquals(4, four.viewPoints.size)
        val centres = four.viewPoints.map { squareCentre(it.albedo) }
        // from the left camera's position to the right one's, the near square moves left
        for (i in 1 until 4) assertTrue("$centres", centres[i] < centres[i - 1])
        assertEquals(1f, four.gain!!, 0f)

        assertEquals(8, synthesizer.synthesizeEightViews(pair()).viewPoints.size)
        val quad = synthesizer.toQuadBitmap(pair())
        assertEquals(2 * width, quad.width)
        assertEquals(2 * height, quad.height)
        val oct = synthesizer.toOctBitmap(pair())
        assertEquals(4 * width, oct.width)
        assertEquals(2 * height, oct.height)
        val tiled = synthesizer.toTiledBitmap(pair())
        assertEquals(pair().viewPoints[1].albedo.getPixel(5, 5), tiled.getPixel(width + 5, 5))

        val fromOneImage = synthesizer.synthesizeFourViews(MultiviewImage().apply { viewPoints.add(ViewPoint(view(70), null, 0f, 0f)) })
        assertEquals(4, fromOneImage.viewPoints.size)
        assertEquals(width, fromOneImage.viewPoints[3].albedo.width)
    }

    @Test
    fun disparityRangeDepthOfFieldAndBadRequests() {
        val synthesizer = MultiviewSynthesizer2.createMultiviewSynthesizer(context)
        val populated = synthesizer.populateDisparityMaps(pair())
        val range = synthesizer.getDisparityMinMax(populated)
        assertTrue(range.first < range.second)
        assertTrue(range.second > 0.005f)

        populated.depthOfFieldMultiplier = 1f
        val blurred = synthesizer.applyDepthOfField(populated)
        assertNull(blurred.depthOfFieldMultiplier)
        assertEquals(2, blurred.viewPoints.size)
        // without a multiplier nothing is done
        assertEquals(2, synthesizer.applyDepthOfField(pair()).viewPoints.size)

        try {
            synthesizer.synthesizeViews(pair(), 0)
            throw AssertionError("no views asked for must be refused")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun unsharpMaskRaisesEdgeContrastAndChecksItsArguments() {
        val bitmap = Bitmap.createBitmap(20, 4, Bitmap.Config.ARGB_8888)
        for (x in 0 until 20) for (y in 0 until 4) bitmap.setPixel(x, y, if (x < 10) Color.rgb(80, 80, 80) else Color.rgb(160, 160, 160))
        Sharpener().unsharpMask(bitmap)
        assertTrue(Color.red(bitmap.getPixel(9, 2)) < 80)
        assertTrue(Color.red(bitmap.getPixel(10, 2)) > 160)
        assertEquals(80, Color.red(bitmap.getPixel(2, 2)))

        for (arguments in listOf(0f to 1f, 1f to 0f, -1f to 1f)) {
            try {
                Sharpener().unsharpMask(bitmap, arguments.first, arguments.second)
                throw AssertionError("$arguments must be refused")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }
}

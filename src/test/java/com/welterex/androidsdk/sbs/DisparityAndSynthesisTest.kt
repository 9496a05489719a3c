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
 * left in the right view, so the square is near and the background at zero disparity. A disparity is
 * x in the right view less x in the left, so the near square's is negative.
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

    /** The square (near) must come out darker than the background in the map of the left view. */
    private fun assertSquareIsNear(disparity: Bitmap) {
        val square = grey(disparity, 85f / width, 0.5f)
        val background = grey(disparity, 20f / width, 0.2f)
        assertTrue("square $square, background $background", square < background - 4)
    }

    @Test
    fun neuralAndClassicStereoGiveDisparityGainAndConvergence() {
        val synthesizer = MultiviewSynthesizer2.createMultiviewSynthesizer(context)
        val neural = synthesizer.populateDisparityMaps(pair())
        assertEquals(DisparitySource.NEURAL_STEREO, neural.disparitySource)
        assertSquareIsNear(neural.viewPoints[0].disparity)
        assertNotNull(neural.gain)
        assertTrue(neural.convergence!! < 0f)

        synthesizer.setUsingNeuralDisparity(false)
        val classic = synthesizer.populateDisparityMaps(pair())
        assertEquals(DisparitySource.LEIA_STEREO, classic.disparitySource)
        assertSquareIsNear(classic.viewPoints[0].disparity)
        assertNotNull(classic.viewPoints[1].disparity)
        assertTrue(classic.gain!! > 0f)

        // an image that has all it needs is left as it is
        assertTrue(synthesizer.populateDisparityMaps(classic) === classic)
        // a gain and a convergence set beforehand win over the estimated ones
        val preset = synthesizer.populateDisparityMaps(pair().apply { gain = 2.5f; convergence = 0.01f })
        assertEquals(2.5f, preset.gain!!, 0f)
        assertEquals(0.01f, preset.convergence!!, 0f)
    }

    @Test
    fun stereoEstimatorFindsTheNearSquareInBothViews() {
        val (left, right) = StereoDisparityEstimator(context).estimateDisparity(view(70), view(58)).let { it.first to it.second }
        assertEquals(640, left.width)
        assertSquareIsNear(left)
        // in the right view the square sits 12 pixels further left
        assertTrue(grey(right, 73f / width, 0.5f) < grey(right, 20f / width, 0.2f) - 4)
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
        assertTrue(range.first < -0.005f)
        assertTrue(range.first < range.second)
        // a CAI image's views are shifted back by its convergence: the strip that frees reads as no disparity
        fun map(grey: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(grey, grey, grey)) }
        val cai = MultiviewImage().apply {
            viewPoints.add(ViewPoint(view(70), map(128), 0f, 0f))
            viewPoints.add(ViewPoint(view(58), map(192), 1f, 0f))
            convergence = 0.05f
            setIsCAI(true)
        }
        val caiRange = synthesizer.getDisparityMinMax(cai)
        assertEquals(0f, caiRange.first, 1e-6f)
        assertEquals(0.05f, caiRange.second, 1e-6f)

        populated.depthOfFieldMultiplier = 1f
        val blurred = synthesizer.applyDepthOfField(populated)
        assertNull(blurred.depthOfFieldMultiplier)
        assertEquals(2, blurred.viewPoints.size)
        // a CAI image's views without maps, reconverged into copies, get them estimated and keep them
        val estimated = synthesizer.applyDepthOfField(pair().apply { depthOfFieldMultiplier = 1f; convergence = 0.05f; setIsCAI(true) })
        assertTrue(estimated.viewPoints.all { it.disparity != null })
        // without a multiplier nothing is done
        assertEquals(2, synthesizer.applyDepthOfField(pair()).viewPoints.size)

        try {
            synthesizer.synthesizeViews(pair(), 0)
            throw AssertionError("no views asked for must be refused")
        } catch (expected: IllegalArgumentException) {
        }
    }

    /**
     * A 480x300 pair: a wall of 4-pixel noise 8 pixels further left in the right view, and before it a
     * square 24 pixels further left.
     */
    private fun scene(): List<Bitmap> {
        val random = Random(11)
        val wall = Array(80) { IntArray(140) { random.nextInt(200) } }
        val square = Array(20) { IntArray(20) { 40 + random.nextInt(215) } }
        return listOf(0, 1).map { eye ->
            Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888).apply {
                for (y in 0 until 300) for (x in 0 until 480) {
                    val sx = x - 200 + 24 * eye
                    val n = if (sx in 0 until 80 && y in 110 until 190) square[(y - 110) / 4][sx / 4] else wall[y / 4][(x + 8 * eye) / 4]
                    setPixel(x, y, Color.rgb(n, n, n))
                }
            }
        }
    }

    /** The shift (x in the right view less x in the left) that best lines the views up over the region. */
    private fun shift(left: Bitmap, right: Bitmap, xs: IntRange, ys: IntRange) = (-40..40).minByOrNull { s ->
        ys.sumOf { y -> xs.sumOf { x -> Math.abs(Color.red(left.getPixel(x, y)) - Color.red(right.getPixel(x + s, y))) } }
    }!!

    @Test
    fun a3DPhotoIsSavedConvergedOnItsBackground() {
        val (left, right) = scene()
        assertEquals(-8, shift(left, right, 100..180, 20..90))
        val bytes = com.selvaria.multicamerabasics.util.get3DPhoto(context, left, right,
            com.selvaria.multicamerabasics.util.OrientationManager.Rotation.LANDSCAPE)
        val saved = java.util.concurrent.Executors.newSingleThreadExecutor().submit(java.util.concurrent.Callable {
            com.welterex.androidsdk.photoformat.MultiviewImageDecoder.getDefault().decode(bytes) }).get()!!
        val (savedLeft, savedRight) = saved.viewPoints.map { it.albedo }
        val background = shift(savedLeft, savedRight, 100..180, 20..90)
        val square = shift(savedLeft, savedRight, 210..255, 120..180)
        assertTrue("background $background, square $square", Math.abs(background) <= 1 && Math.abs(square + 16) <= 1)
    }

    /**
     * The depth-of-field shader keeps in focus the mask's grey that encodes its focus (128 + 1280 * 0.05
     * for 0.05): glslangValidator folds the shader's decoding of that grey, and a size below one fails.
     */
    @Test
    fun depthOfFieldDecodesTheMaskInTheUnitsOfItsFocus() {
        val decoding = Regex("""float disparity = (.*);""").find(java.io.File("src/main/res/raw/dof_fragment.glsl").readText())!!.groupValues[1]
        val check = java.io.File.createTempFile("dof", ".frag").apply { deleteOnExit() }
        check.writeText("#version 300 es\nprecision highp float;\n" +
            "const float disparity = ${decoding.replace("texture(uMaskTex, uv)", "vec4(192.0 / 255.0)")};\n" +
            "float inFocus[abs(disparity - 0.05) < 0.001 ? 1 : -1];\nvoid main() {}\n")
        val process = ProcessBuilder("glslangValidator", check.path).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        assertEquals(output, 0, process.waitFor())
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

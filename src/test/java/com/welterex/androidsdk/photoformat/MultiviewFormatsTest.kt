/*
 * Encodes, decodes, flips and rotates multiview images and checks each layout the decoder
 * recognises: its own binary format, a JPEG carrying standard and extended XMP, an MPO of
 * concatenated JPEGs, side-by-side and grid files known by their names, and plain files forced
 * into a layout. Test pictures are noisy two-coloured bitmaps, by default red left and blue right,
 * so assertRedLeftBlueRight tells whether a view kept its orientation. Decoding goes through
 * background because the decoder refuses the main thread. Files go into the cache dir and are
 * passed as file URIs.
 */
package com.welterex.androidsdk.photoformat

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.adobe.xmp.XMPMetaFactory
import com.adobe.xmp.options.SerializeOptions
import com.welterex.androidsdk.h4v_jpg.BinaryMetaKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.Random
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class MultiviewFormatsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val decoder = MultiviewImageDecoder.getDefault()
    /**
     * The XMP test registers this namespace under the prefix wximg before setting any property in
     * it.
     */
    private val namespace = "http://ns.welterex.com/photos/1.0/image/"

    /**
     * Blocks on get, so an exception thrown by work reaches the test wrapped in
     * ExecutionException.
     */
    private fun <T> background(work: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(work)).get()

    /** Noise keeps JPEGs large, so each one spans more than one 4096-byte block. */
    private fun picture(width: Int, height: Int, left: Int, right: Int, seed: Long = 1): Bitmap {
        // A fixed seed makes each picture, and so each JPEG's size, the same on every run.
        val random = Random(seed)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (x in 0 until width) for (y in 0 until height) {
            val base = if (x < width / 2) left else right
            // Each channel is halved and gets noise 0..23: RED gives red 127..150 with green and
            // blue 0..23, comfortably past the >90 and <60 thresholds even after JPEG loss.
            val n = random.nextInt(24)
            bitmap.setPixel(x, y, Color.rgb(Color.red(base) / 2 + n, Color.green(base) / 2 + n, Color.blue(base) / 2 + n))
        }
        return bitmap
    }

    private fun grey(width: Int, height: Int, value: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(value, value, value)) }

    private fun jpeg(bitmap: Bitmap) = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    /**
     * PNG is lossless, so side-by-side and grid views keep exact pixels; the quality argument does
     * not matter for PNG.
     */
    private fun png(bitmap: Bitmap) = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    private fun file(name: String, bytes: ByteArray): Uri = Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(bytes) })

    private fun assertRedLeftBlueRight(bitmap: Bitmap) {
        // Samples at 1/8 and 7/8 of the width, e.g. x 8 and 56 for 64, far from the colour edge
        // the JPEG blurs.
        val left = bitmap.getPixel(bitmap.width / 8, bitmap.height / 2)
        val right = bitmap.getPixel(bitmap.width * 7 / 8, bitmap.height / 2)
        assertTrue("left ${Integer.toHexString(left)}", Color.red(left) > 90 && Color.blue(left) < 60)
        assertTrue("right ${Integer.toHexString(right)}", Color.blue(right) > 90 && Color.red(right) < 60)
    }

    @Test
    fun encodedStereoImageDecodesBackWithMapsGainAndConvergence() {
        val image = MultiviewImage()
        image.viewPoints.add(ViewPoint(picture(64, 48, Color.RED, Color.BLUE), grey(64, 48, 100), 0f, 0f))
        // The second view's map is 32x24, half its albedo's size; the test expects it decoded at
        // that size, not scaled to the albedo.
        image.viewPoints.add(ViewPoint(picture(64, 48, Color.GREEN, Color.BLUE, 2), grey(32, 24, 180), 1f, 0f))
        image.gain = 1.25f
        image.convergence = 0.05f
        image.disparitySource = DisparitySource.NEURAL_STEREO
        val bytes = MultiviewImageEncoder.getDefault().encode(image)

        assertEquals(MultiviewFileType.H4V_BINARY, decoder.getFileType(bytes))
        // Decoded from a file URI, while getFileType above inspects the raw bytes.
        val decoded = background { decoder.decode(context, file("IMG_1.jpg", bytes)) }!!
        assertEquals(2, decoded.viewPoints.size)
        assertEquals(1f, decoded.viewPoints[1].location.x, 0f)
        assertEquals(1.25f, decoded.gain!!, 0f)
        assertEquals(0.05f, decoded.convergence!!, 0f)
        assertEquals(DisparitySource.NEURAL_STEREO, decoded.disparitySource)
        assertRedLeftBlueRight(decoded.viewPoints[0].albedo)
        // The map's grey must come back exactly as 180.
        assertEquals(180, Color.red(decoded.viewPoints[1].disparity.getPixel(10, 10)))
        assertEquals(32, decoded.viewPoints[1].disparity.width)

        // a pixel budget of a quarter gives half the width
        val small = background { decoder.decode(bytes, 64 * 48 / 4) }!!
        assertEquals(32, small.viewPoints[0].albedo.width)
    }

    @Test
    fun xmpJpegGivesTheEmbeddedRightViewRotated() {
        // The XMP library rejects properties in an unregistered namespace, so this must come
        // first.
        XMPMetaFactory.getSchemaRegistry().registerNamespace(namespace, "wximg")
        val left = jpeg(picture(60, 40, Color.RED, Color.BLUE))
        val standard = XMPMetaFactory.create().apply {
            setPropertyInteger(namespace, BinaryMetaKey.MAJOR_VERSION.xmpName, 2)
            setPropertyInteger(namespace, BinaryMetaKey.MINOR_VERSION.xmpName, 0)
            setPropertyDouble(namespace, BinaryMetaKey.GAIN.xmpName, 0.8)
            setPropertyInteger(namespace, BinaryMetaKey.ROTATION.xmpName, 90)
            // The same string is passed below as the GUID every extension chunk carries, which
            // ties the extended packet to this standard one.
            setProperty("http://ns.adobe.com/xmp/note/", "HasExtendedXMP", "0123456789ABCDEF0123456789ABCDEF")
        }
        val extended = XMPMetaFactory.create().apply {
            // The right view travels base64-encoded inside the extended packet, with a different
            // noise seed from the left.
            setPropertyBase64(namespace, BinaryMetaKey.RIGHT_ALBEDO.xmpName, jpeg(picture(60, 40, Color.RED, Color.BLUE, 3)))
        }
        val options = SerializeOptions().setOmitPacketWrapper(true)
        val bytes = withXmp(left, XMPMetaFactory.serializeToBuffer(standard, options),
            XMPMetaFactory.serializeToBuffer(extended, options), "0123456789ABCDEF0123456789ABCDEF")

        assertEquals(MultiviewFileType.H4V_XMP, decoder.getFileType(bytes))
        val decoded = background { decoder.decode(bytes) }!!
        assertEquals(2, decoded.viewPoints.size)
        assertEquals(0.8f, decoded.gain!!, 1e-6f)
        // With rotation 90 the second view is expected at (0, 1), off the x axis, while its pixels
        // still read red left, blue right.
        assertEquals(0f, decoded.viewPoints[1].location.x, 1e-6f)
        assertEquals(1f, decoded.viewPoints[1].location.y, 1e-6f)
        assertRedLeftBlueRight(decoded.viewPoints[1].albedo)
    }

    /** A JPEG with a standard XMP packet and the extended one in chunks of at most 2000 bytes. */
    private fun withXmp(jpeg: ByteArray, standard: ByteArray, extended: ByteArray, guid: String): ByteArray {
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        // Copies only the JPEG's start-of-image marker, so the APP1 segments go straight after it.
        data.write(jpeg, 0, 2)
        fun app1(payload: ByteArray) {
            data.writeShort(0xFFE1)
            // A JPEG segment length counts its own two bytes but not the marker.
            data.writeShort(payload.size + 2)
            data.write(payload)
        }
        app1("http://ns.adobe.com/xap/1.0/\u0000".toByteArray() + standard)
        // Chunks start at 0, 2000, 4000…: 4500 bytes give chunks of 2000, 2000 and 500, and an
        // empty packet gives none.
        for (offset in extended.indices step 2000) {
            val chunk = extended.copyOfRange(offset, minOf(extended.size, offset + 2000))
            val header = ByteArrayOutputStream().also {
                val h = DataOutputStream(it)
                h.write("http://ns.adobe.com/xmp/extension/\u0000".toByteArray())
                h.write(guid.toByteArray())
                // DataOutputStream writes big-endian: the full packet length, then this chunk's
                // offset in it.
                h.writeInt(extended.size)
                h.writeInt(offset)
            }.toByteArray()
            app1(header + chunk)
        }
        data.write(jpeg, 2, jpeg.size - 2)
        return out.toByteArray()
    }

    @Test
    fun mpoFileGivesItsTwoJpegs() {
        val first = jpeg(picture(200, 150, Color.RED, Color.BLUE))
        val second = jpeg(picture(32, 24, Color.RED, Color.BLUE, 4))
        // Guards the block arithmetic below: the first JPEG spans more than one 4096-byte block
        // and the second fits in less than one.
        assertTrue(first.size > 4096 && second.size < 4000)
        // the second JPEG starts near the end of a block, or with its marker across the end, and
        // ends in a short last block, whose stale rest must not count as a third picture
        for (at in listOf(4000, 4094)) {
            // Pads the first JPEG so the second starts at `at` within a block: a first of 9000
            // bytes has 808 in its last block, gets (4000 - 808 + 4096) % 4096 = 3192 of padding,
            // and the second starts at 12192 = 2*4096 + 4000.
            val padding = ByteArray((at - first.size % 4096 + 4096) % 4096)
            val uri = file("pair.MPO", first + padding + second)

            assertEquals(MultiviewFileType.MPO, background { decoder.getFileType(context, uri) })
            val decoded = background { decoder.decode(context, uri) }!!
            assertEquals(2, decoded.viewPoints.size)
            assertNotNull(decoded.viewPoints[1].albedo)
            assertRedLeftBlueRight(decoded.viewPoints[1].albedo)
        }
    }

    @Test
    fun sideBySideFilesSplitIntoTwoViews() {
        val sideBySide = png(picture(80, 30, Color.RED, Color.BLUE))
        // Both the _2x1 suffix and the .jps extension must be read as two side-by-side views.
        for (name in listOf("shot_2x1.png", "shot.jps")) {
            val uri = file(name, sideBySide)
            assertEquals(MultiviewFileType.TWO_BY_ONE, background { decoder.getFileType(context, uri) })
            val decoded = background { decoder.decode(context, uri) }!!
            // An 80-pixel-wide file splits into two 40-wide views; (20, 15) is the middle of each.
            assertEquals(40, decoded.viewPoints[0].albedo.width)
            assertEquals(Color.red(decoded.viewPoints[0].albedo.getPixel(20, 15)) > 90, true)
            assertEquals(Color.blue(decoded.viewPoints[1].albedo.getPixel(20, 15)) > 90, true)
        }
        // half-width views are stretched back to full width, whatever the case of the marker
        for (name in listOf("shot_2x1_half.png", "shot_2x1_HALF.png")) {
            val half = background { decoder.decode(context, file(name, sideBySide)) }!!
            assertEquals(80, half.viewPoints[1].albedo.width)
        }
        // a budget of 600 pixels a view
        val budget = background { decoder.decode(context, file("shot_2x1.png", sideBySide), 600) }!!
        // Each view is 40x30 = 1200 pixels; halving the area scales each side by about 0.71, e.g.
        // 28x21 = 588, inside the tolerance of 60.
        assertEquals(600.0, budget.viewPoints[0].albedo.run { width * height }.toDouble(), 60.0)
    }

    @Test
    fun gridFilesAndForcedLayoutsGiveFourViewsOnARow() {
        val grid = png(picture(80, 60, Color.RED, Color.BLUE))
        // An 80x60 grid gives four 40x30 cells, set on one row at x 0 to 3.
        val decoded = background { decoder.decode(context, file("grid_2x2.png", grid)) }!!
        assertEquals(4, decoded.viewPoints.size)
        assertEquals(3f, decoded.viewPoints[3].location.x, 0f)
        assertEquals(40, decoded.viewPoints[3].albedo.width)

        val plain = file("plain.png", grid)
        // Without a layout in its name, the same PNG has no type and decodes to null unless a
        // layout is forced.
        assertNull(background { decoder.getFileType(context, plain) })
        assertNull(background { decoder.decode(context, plain) })
        assertEquals(4, background { decoder.decode(context, plain, ImageLayoutType.TWO_BY_TWO) }!!.viewPoints.size)
        // The forced half layout gives two 40-wide views, each stretched back to 80.
        val forced = background { decoder.decode(context, plain, ImageLayoutType.TWO_BY_ONE_HALF) }!!
        assertEquals(2, forced.viewPoints.size)
        assertEquals(80, forced.viewPoints[0].albedo.width)
    }

    @Test(expected = IllegalStateException::class)
    fun decodingOnTheMainThreadIsRefused() {
        // The test's thread is Robolectric's main thread; the test passes only if
        // IllegalStateException is thrown.
        decoder.decode(ByteArray(4))
    }

    @Test
    fun flipAndRotateMoveThePixelsAndTheViews() {
        val image = MultiviewImage()
        image.viewPoints.add(ViewPoint(picture(40, 20, Color.RED, Color.BLUE), grey(40, 20, 90), 0f, 0f))
        // The second view has no map, so flip and rotate must accept a null disparity.
        image.viewPoints.add(ViewPoint(picture(40, 20, Color.RED, Color.BLUE), null, 1f, 0f))
        image.gain = 2f

        val flipped = MultiviewImageFlip.flip(image, MultiviewImageFlip.FlipDirection.FLIP_HORIZONTALLY)
        // Flipping horizontally negates view positions (1 to -1), mirrors the pixels and keeps the
        // gain.
        assertEquals(-1f, flipped.viewPoints[1].location.x, 0f)
        assertTrue(Color.blue(flipped.viewPoints[0].albedo.getPixel(2, 10)) > 90)
        assertEquals(2f, flipped.gain!!, 0f)

        val rotated = MultiviewImageRotator().rotate(image, 90)
        // Rotating a quarter turn makes the 40x20 albedo and its map 20 wide and moves the view at
        // x 1 to y 1.
        assertEquals(20, rotated.viewPoints[0].albedo.width)
        assertEquals(20, rotated.viewPoints[0].disparity.width)
        assertEquals(1f, rotated.viewPoints[1].location.y, 1e-6f)
        // clockwise: the red left half ends on top
        assertTrue(Color.red(rotated.viewPoints[0].albedo.getPixel(10, 2)) > 90)
        // Turning back by -90 restores both the position and the red-left, blue-right pixels.
        val back = MultiviewImageRotator().rotate(rotated, -90)
        assertEquals(1f, back.viewPoints[1].location.x, 1e-6f)
        assertRedLeftBlueRight(back.viewPoints[0].albedo)
        // A half turn puts the blue right half on the left, so the pixel near the left edge reads
        // blue and the expression yields 1.
        assertEquals(1, MultiviewImageRotator().rotate(image, -180).viewPoints[0].albedo.run { if (getPixel(2, 10).let(Color::blue) > 90) 1 else 0 })
    }
}

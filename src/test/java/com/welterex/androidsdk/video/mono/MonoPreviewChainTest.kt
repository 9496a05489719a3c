/*
 * Drives the mono video chain under Robolectric with a real draw thread. A surface renderer is
 * started and only used once its ready callback has fired. It is then pushed through every mapping
 * mode and both raycasting settings, and released; a second renderer is released at once to check
 * that its thread still ends. A depth estimator is fed a blank uploaded texture until it reports
 * that frame's timestamp. A content region's crop and padding are checked on a red bitmap.
 */
package com.welterex.androidsdk.video.mono

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.util.Pair
import android.view.Surface
import com.welterex.androidsdk.video.ContentRegion
import com.welterex.camera.Device
import com.welterex.rectification.util.GlUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MonoPreviewChainTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun everyMappingModeRendersOnTheDrawThread() {
        Device.failOnThreadErrors {
            val ready = CountDownLatch(1)
            // The last argument counts the latch down when the renderer reports ready, so the 10 s
            // wait below fails the test if setup never finishes.
            val renderer = MonoVideoSurfaceRenderer(activity, Surface(SurfaceTexture(false)), 0.125, null) { ready.countDown() }
            assertTrue(ready.await(10, TimeUnit.SECONDS))
            renderer.setGainMultiplier(1.5f)
            renderer.setConvergence(0.02f)
            // The mirror flags follow raycasting, so each mode also sees both mirror pairs
            // (horizontal only, vertical only).
            for (mode in MappingMode.values()) for (raycasting in listOf(true, false)) {
                renderer.setMappingMode(mode)
                renderer.setRaycastingForwardMappingEnabled(raycasting)
                renderer.setMirrorHorizontal(raycasting)
                renderer.setMirrorVertical(!raycasting)
                // Three requests 60 ms apart give the draw thread frames in every setting, and
                // failOnThreadErrors catches anything that thread throws meanwhile.
                repeat(3) {
                    renderer.requestRender()
                    Thread.sleep(60)
                }
            }
            renderer.release()
            Thread.sleep(200)
            // released at once, while its thread still sets up, a renderer's thread ends all the same and frees the camera frame's buffers
            var early: MonoVideoSurfaceRenderer? = null
            Device.threadsEnd(MonoVideoSurfaceRenderer.TAG) {
                early = MonoVideoSurfaceRenderer(activity, Surface(SurfaceTexture(false)), 0.125, null) {}
                early!!.release()
            }
            // The private camera-frame renderer is read by reflection, and a textureId of -1 is
            // taken as its freed state.
            val cameraFrame = MonoVideoSurfaceRenderer::class.java.getDeclaredField("mCameraToFrameBufferRenderer").apply { isAccessible = true }
            assertEquals(-1, (cameraFrame.get(early) as CameraToFrameBufferRenderer).textureId)
        }
    }

    @Test
    fun depthIsEstimatedForAFrameWithAndWithoutAContentRegion() {
        val texture = GlUtils.uploadTexture(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888), null)
        // The second crop takes 0.125 of the height off the top and the bottom, for 256 rows 32
        // each, as contentRegionCropsAndPadsBack shows; the first crops nothing.
        for (crop in listOf(Pair.create(0.0, 0.0), Pair.create(0.0, 0.125))) {
            val estimator = VideoDepthEstimator(activity, crop)
            estimator.getDepthTextureHandle(GLES20.GL_TEXTURE_2D, texture.handle, 1f, 0f, 0f, true, 42L, null)
            val deadline = System.currentTimeMillis() + 10_000
            // The estimate arrives asynchronously, so depthTimestamp is polled every 20 ms for up
            // to 10 s until it carries the frame's 42.
            while (estimator.depthTimestamp != 42L && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertEquals(42L, estimator.depthTimestamp)
        }
    }

    @Test
    fun contentRegionCropsAndPadsBack() {
        val region = ContentRegion(256, 256, Pair.create(0.0, 0.125))
        assertTrue(region.isRoiPresent)
        val frame = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val content = region.getContentImage(frame)
        assertEquals(256, content.width)
        // 256 rows less 32 at the top and 32 at the bottom leave 192.
        assertEquals(192, content.height)
        val padded = region.getPaddedImage(content)
        // Row 10 lies in the restored top band of 32 rows, so it is black; row 128 is content, so
        // it stays red.
        assertEquals(Color.BLACK, padded.getPixel(10, 10))
        assertEquals(Color.RED, padded.getPixel(10, 128))
        assertTrue(!ContentRegion(256, 256, Pair.create(0.0, 0.0)).isRoiPresent)
    }
}

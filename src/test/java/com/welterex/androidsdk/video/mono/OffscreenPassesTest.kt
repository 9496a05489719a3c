/*
 * Runs the two offscreen GL passes on their own, outside any renderer: the depth downloader draws
 * a texture and reads it back into a bitmap of its configured size, and the camera-frame renderer
 * draws into a framebuffer at two sizes.
 */
package com.welterex.androidsdk.video.mono

import android.graphics.Bitmap
import android.opengl.GLES20
import android.util.Size
import com.welterex.rectification.util.GlUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OffscreenPassesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun bitmapDownloaderRendersATextureAndReadsItBack() {
        val downloader = MonoDepthDownloader(context, Size(64, 48))
        val texture = GlUtils.uploadTexture(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), null)
        val first = downloader.download(GLES20.GL_TEXTURE_2D, texture.handle, true)
        assertEquals(64, first.width)
        assertEquals(48, first.height)
        // one reused bitmap, as documented
        assertSame(first, downloader.download(GLES20.GL_TEXTURE_2D, texture.handle, false))
        downloader.release()
    }

    @Test
    fun cameraFrameIsCopiedIntoAFramebufferThatFollowsTheSize() {
        val renderer = CameraToFrameBufferRenderer(context, 320, 240)
        renderer.drawFrame(320, 240)
        // The second size differs from the first, so the framebuffer has to follow it; the test
        // passes as long as neither draw throws.
        renderer.drawFrame(640, 480)
        renderer.release()
    }
}

package com.selvaria.multicamerabasics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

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
        val activity = CameraScreen.start().get()
        val window = activity.window.decorView
        window.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        window.layout(0, 0, 1280, 800)
        val picture = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        File("target/app-window.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // the landscape controls show, with the shutter at the right edge
        assertEquals(View.VISIBLE, CameraScreen.controls(activity).visibility)
        val shutter = CameraScreen.shutter(activity)
        val location = IntArray(2).also { shutter.getLocationInWindow(it) }
        assertTrue(location[0] > 1000)
        // the enabled shutter: a white disc with its word in black
        val pixels = (0 until shutter.width).flatMap { x -> (0 until shutter.height).map { y -> picture.getPixel(location[0] + x, location[1] + y) } }
        assertTrue(pixels.count { Color.red(it) < 60 } > 50)
        assertTrue(pixels.count { Color.red(it) > 240 && Color.blue(it) > 240 } > 1000)
    }
}

/*
 * Renders a stereo pair supplied as left and right bitmaps through a RectifyingFrontStereoRenderer
 * onto an output Surface. Init loads calibration and, only if it is non-null, sets up the
 * rectifier inside the surface's current context with the surface size and the rectified flag.
 * updateBitmapTexture only stores the pair; drawFrame hands the stored pair to the rectifier,
 * applies the current size again, draws and swaps. A null calibration leaves the rectifier null,
 * so draws and bitmap requests do nothing.
 */
package com.selvaria.leiacam.opengl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.Surface

import com.welterex.androidsdk.video.glutils.InputSurface
import com.welterex.rectification.RectifierFrameAccessBase
import com.welterex.rectification.RectifyingFrontStereoRenderer
import com.welterex.rectification.renders.LeiaCameraRender
import com.welterex.rectification.util.StereoCalibrationDataLoader

class TwoViewFrontStereoRenderer(context: Context, surface: Surface, surfaceTexture: SurfaceTexture, rectified: Boolean, mirror: Boolean) : LeiaCameraRender {

    private val inputSurface: InputSurface = InputSurface(surface)

    private var rectifier: RectifyingFrontStereoRenderer? = null

    /**
     * Latest pair from updateBitmapTexture; either may be null, and the same pair is sent again on
     * every draw until replaced.
     */
    private var leftBitmap: Bitmap? = null
    private var rightBitmap: Bitmap? = null

    private var width = 0
    private var height = 0


    init {
        val calibrationData = StereoCalibrationDataLoader(context).loadCalibrationData(false, 1920.0, 1440.0)
        calibrationData?.apply {
            inputSurface.makeCurrent()
            rectifier = RectifyingFrontStereoRenderer(context, surfaceTexture, 0, 0, this, mirror)
            rectifier?.onSurfaceCreated(null, null)

            width = inputSurface.getWidth()
            height = inputSurface.getHeight()

            rectifier?.onSurfaceChanged(null, width, height)

            rectifier?.setRectified(rectified)

            inputSurface.makeUnCurrent()
        }
    }

    /**
     * Stores the size that drawFrame applies again; an unchanged size returns early without
     * touching the rectifier.
     */
    fun setSize(width: Int, height: Int) {
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        rectifier?.onSurfaceChanged(null, width, height)
    }

    override fun drawFrame() {
        rectifier?.setBitmaps(leftBitmap, rightBitmap)

        inputSurface.makeCurrent()
        // The size goes to the rectifier on every frame, so a size stored by setSize is applied
        // again while the context is current.
        rectifier?.onSurfaceChanged(null, width, height)
        rectifier?.onDrawFrame(null)
        inputSurface.swapBuffers()
        inputSurface.makeUnCurrent()
    }

    override fun setShouldCropAsEisSize(shouldCropAsEisSize: Boolean) {
        //pass. not used for front stereo
    }

    override fun updateBitmapTexture(left: Bitmap?, right: Bitmap?) {
        leftBitmap = left
        rightBitmap = right
    }

    override fun getBitmap(callback: RectifierFrameAccessBase.BitmapFrameCallback) {
        rectifier?.requestBitmap(callback)
    }
}

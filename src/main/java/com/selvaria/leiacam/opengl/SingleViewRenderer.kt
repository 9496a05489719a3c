/*
 * Draws camera frames from one SurfaceTexture through a RectifyingCommonRenderer onto an output
 * Surface wrapped in an InputSurface. Setup happens only when calibration data loads: the
 * surface's context is made current, then the rectifier is created, given its created and changed
 * callbacks with the surface size, and set to the rectified flag and MAIN preview mode before the
 * context is released. If calibration is null the rectifier stays null, and every later call does
 * nothing through the safe calls.
 */
package com.selvaria.leiacam.opengl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.Surface

import com.welterex.androidsdk.video.glutils.InputSurface
import com.welterex.rectification.PreviewRenderMode
import com.welterex.rectification.RectifierFrameAccessBase
import com.welterex.rectification.RectifyingCommonRenderer
import com.welterex.rectification.renders.LeiaCameraRender
import com.welterex.rectification.util.StereoCalibrationDataLoader

class SingleViewRenderer(context: Context, surface: Surface, surfaceTexture: SurfaceTexture, rectified: Boolean, isFront: Boolean, isThisRenderForEIS: Boolean) : LeiaCameraRender {

    /**
     * Output surface whose context init and drawFrame make current around their rectifier calls
     * and release afterwards.
     */
    private val inputSurface: InputSurface = InputSurface(surface)

    private var rectifier: RectifyingCommonRenderer? = null

    /**
     * Last size sent to the rectifier, first taken from the surface in init; setSize compares
     * against it.
     */
    private var width = 0
    private var height = 0

    init {

        val calibrationData = StereoCalibrationDataLoader(context).loadCalibrationData(true, 1920.0, 1440.0)
            calibrationData?.apply {
                inputSurface.makeCurrent()
                rectifier = RectifyingCommonRenderer(context, surfaceTexture, null, 0, 0, this, isFront, isThisRenderForEIS)
                rectifier?.onSurfaceCreated(null, null)

                width = inputSurface.getWidth()
                height = inputSurface.getHeight()

                rectifier?.onSurfaceChanged(null, width, height)

                rectifier?.setRectified(rectified)
                rectifier?.setPreviewRenderMode(PreviewRenderMode.MAIN)

                inputSurface.makeUnCurrent()
            }
    }

    fun setSize(width: Int, height: Int) {
        // An unchanged size returns early, so calling setSize(1080, 1920) twice forwards
        // onSurfaceChanged only once.
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        rectifier?.onSurfaceChanged(null, width, height)
    }

    override fun drawFrame() {
        inputSurface.makeCurrent()
        rectifier?.onDrawFrame(null)
        // Swapping presents the drawn frame before the context is released.
        inputSurface.swapBuffers()
        inputSurface.makeUnCurrent()
    }

    override fun setShouldCropAsEisSize(shouldCropAsEisSize: Boolean) {
        rectifier?.setShouldCropAsEisSize(shouldCropAsEisSize)
    }

    /**
     * Left empty because frames reach this renderer through the SurfaceTexture given to the
     * rectifier.
     */
    override fun updateBitmapTexture(left: Bitmap?, right: Bitmap?) {
    }

    override fun getBitmap(callback: RectifierFrameAccessBase.BitmapFrameCallback) {
        rectifier?.requestBitmap(callback)
    }
}

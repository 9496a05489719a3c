/*
 * Combines a main and an auxiliary SurfaceTexture into one rendered output through a
 * RectifyingCommonRenderer, with rectification on from the start. Setup runs only when calibration
 * loads, inside the output surface's current context, and sizes the rectifier once to the surface.
 * It keeps no size of its own; instead it exposes setters for preview mode, convergence and
 * rectification that forward straight to the rectifier. Those setters run without making the
 * context current, while drawFrame brackets its draw with makeCurrent and makeUnCurrent.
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

class TwoViewRearStereoRenderer(context: Context, surface: Surface, mainSurfaceTexture: SurfaceTexture, auxSurfaceTexture: SurfaceTexture, isEISOn: Boolean) : LeiaCameraRender {

    private val inputSurface: InputSurface = InputSurface(surface)

    private var rectifier: RectifyingCommonRenderer? = null

    init {
        val calibrationData = StereoCalibrationDataLoader(context).loadCalibrationData(true, 1920.0, 1440.0)
        calibrationData?.apply {
            inputSurface.makeCurrent()
            // Here false takes the slot where SingleViewRenderer passes isFront, and isEISOn takes
            // its EIS flag slot.
            rectifier = RectifyingCommonRenderer(context, mainSurfaceTexture, auxSurfaceTexture, 0, 0, this, false, isEISOn)
            rectifier?.onSurfaceCreated(null, null)
            rectifier?.onSurfaceChanged(null, inputSurface.getWidth(), inputSurface.getHeight())

            rectifier?.setRectified(true)

            inputSurface.makeUnCurrent()
        }
    }

    override fun drawFrame() {
        inputSurface.makeCurrent()
        rectifier?.onDrawFrame(null)
        inputSurface.swapBuffers()
        inputSurface.makeUnCurrent()
    }

    fun setRenderMode(previewRenderMode: PreviewRenderMode) {
        rectifier?.setPreviewRenderMode(previewRenderMode)
    }

    fun setConvergence(convergence: Float){
        rectifier?.setConvergence(convergence)
    }

    fun setRectificationOn(isRectificationOn: Boolean) {
        rectifier?.setRectified(isRectificationOn)
    }

    override fun setShouldCropAsEisSize(shouldCropAsEisSize: Boolean) {
        rectifier?.setShouldCropAsEisSize(shouldCropAsEisSize)
    }

    /**
     * Left empty because input arrives through the two SurfaceTextures.
     */
    override fun updateBitmapTexture(left: Bitmap?, right: Bitmap?) {
    }

    override fun getBitmap(callback: RectifierFrameAccessBase.BitmapFrameCallback) {
        rectifier?.requestBitmap(callback)
    }
}

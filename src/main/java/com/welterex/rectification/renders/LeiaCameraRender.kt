package com.welterex.rectification.renders

import android.graphics.Bitmap

import com.welterex.rectification.RectifierFrameAccessBase

/**
 * Represents a class that takes incoming frames from a camera and then processes them
 */
interface LeiaCameraRender {
  /**
   * Updates the bitmap being displayed with a new bitmap
   */
  fun updateBitmapTexture(left: Bitmap?, right: Bitmap?)

  /**
   * Draw the currently processed frame to the screen
   */
  fun drawFrame()

  /**
   * Captures a frame from the rectification output
   */
  fun getBitmap(callback: RectifierFrameAccessBase.BitmapFrameCallback)

  /**
   * Set whether the frame should be tuned to the ratios used by EIS
   */
  fun setShouldCropAsEisSize(shouldCropAsEisSize: Boolean)
}
